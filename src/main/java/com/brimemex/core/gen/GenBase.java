/*
 * Base for template-driven generators: the constructor points a FreeMarker configuration at a
 * fixed templates folder under the working directory and resolves the output folder, and each
 * subclass writes its own files in genFiles.
 */
package com.brimemex.core.gen;

import com.brimemex.core.support.PackageClass;

import freemarker.template.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public abstract class GenBase {

	protected String pageEncoding = "UTF-8";
	protected Configuration configuration;
	protected String sourceDir, targetDir;
	private static final String TEMPLATE_PATH = System.getProperty("user.dir")+"/bin/server/protogen/src/"+PackageClass.packageToPath("com.brimemex.core.gen")+"/templates";
	
	public GenBase(String sourceDir, String targetDir) {
		this.sourceDir = sourceDir;
		// Made absolute with a trailing slash so that file names can be appended to it directly.
		this.targetDir = System.getProperty("user.dir") + "/" + targetDir +"/";
		configuration = new Configuration();
		try {
			configuration.setDirectoryForTemplateLoading(new File(TEMPLATE_PATH));
			configuration.setEncoding(Locale.getDefault(), pageEncoding);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public abstract void genFiles() throws Exception;
}
