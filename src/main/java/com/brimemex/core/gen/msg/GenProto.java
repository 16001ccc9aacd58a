/*
 * Concatenates every .proto file found in a source directory into one proto file under
 * PROTO_FILE_DIR, then runs protoc through the Windows shell to produce a descriptor set or Java
 * classes from it. mergeAndGenDesc runs merge first because protoc reads the merged file from
 * disk. Both protoc calls go through execCommand, which throws on a non-zero exit. All paths are
 * built from user.dir, so the working directory fixes every location.
 */
package com.brimemex.core.gen.msg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 生成protobuf文件和描述文件的工具类。
 *
 */
public class GenProto {
	public static final String MSG_PROTO = "msg.proto";
	public static final String MSG_CPP_PROTO = "msgCpp.proto";
	public static final String OPTIONS_PROTO = "options.proto";

	public final String PROTO_FILE_DIR = System.getProperty("user.dir") + "/protol/msg/";
	public final String PROTOC_DIR = System.getProperty("user.dir") + "/protoc.exe";
	
	private String pageEncoding = "UTF-8";
	
	private String sourcePath;
	private String targetPath;
	
	public GenProto(String sourcePath, String targetPath){
		// The trailing slash lets getFiles and --java_out treat these as directories under
		// user.dir.
		this.sourcePath = System.getProperty("user.dir") + "/" + sourcePath + "/";
		this.targetPath = System.getProperty("user.dir") + "/" + targetPath + "/";
	}
	
	/**
	 * 合并文件并生成描述信息(desc)文件
	 * @param packName  包的声明
	 * @param protoFileName proto文件的名称，如：msg.proto
	 * @return 返回描述文件
	 */
	public String mergeAndGenDesc(String packName, String protoFileName) throws Exception {
		merge(packName, protoFileName);
		return genProtoDesc(protoFileName);
	}
	
	/**
	 * 合并并生成proto文件
	 */
	public void merge(String packName, String protoFileName) throws Exception{
		List<File> files = getFiles(sourcePath);
		// This creates or truncates the merged file; the protol/msg directory must already exist.
		PrintWriter out = new PrintWriter(new File(PROTO_FILE_DIR + protoFileName), pageEncoding);
		// The embedded newline puts packName on its own line after the import, written verbatim,
		// so it must be a complete statement such as "package msg;".
		out.println("import \"options.proto\";\n"+packName);
		
		for (File f : files) {
			out.println("// -----auto generate from "+f.getName()+"-----");
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(f), pageEncoding));
			String content = reader.readLine();
			while(content != null){
				out.println(content);
				content = reader.readLine();
			}
			out.println();
			reader.close();
		}
		out.close();
		System.out.println("合并并生成"+protoFileName+"文件完毕!");
	}
	
	/**
	 * 列出目录下所有的.proto文件
	 */
	public List<File> getFiles(String path) {
		List<File> result = new ArrayList<>();
		File dir = new File(path);
		// The merge order follows listFiles, which guarantees no order.
		for (File f : dir.listFiles()) {
			// The match is case-sensitive, so "A.PROTO" is skipped.
			if(f.getAbsolutePath().endsWith(".proto"))
				result.add(f);
		}
		return result;
	}

	/**
	 * 根据入参生成对应的实体类文件
	 */
	public void genProto(String proto) throws Exception {
		// -I lets the merged file's import of options.proto resolve from PROTO_FILE_DIR.
		String[] cmd = {"cmd", "/c", PROTOC_DIR, "-I=" + PROTO_FILE_DIR, "--java_out=" + this.targetPath, PROTO_FILE_DIR + proto};
		String failMsg = "生成" + proto + "消息实体类文件命令执行失败!";
		execCommand(cmd, "生成消息对应的java文件", failMsg);
	}

	/**
	 * 根据入参生成对应的描述文件信息
	 */
	public String genProtoDesc(String protoName) throws Exception {
		// For example, "msg.proto" yields PROTO_FILE_DIR + "msg.desc".
		String descFileDir = PROTO_FILE_DIR + protoName.replace(".proto", ".desc");
		String[] cmd = {"cmd", "/c", PROTOC_DIR, "-I=" + PROTO_FILE_DIR, "--descriptor_set_out=" + descFileDir, PROTO_FILE_DIR + protoName};
		String failMsg = "生成desc文件命令执行失败!";
		execCommand(cmd, "生成desc描述信息文件", failMsg);
		return descFileDir;
	}

	/**
	 * 最终执行命令方法
	 */
	private void execCommand(String[] cmd, String execMsg, String failMsg) throws Exception {
		System.out.println("===" + execMsg + "===执行命令:" + String.join(" ", cmd));
		// stderr joins stdout, and both are read to the end before waiting, so a full pipe cannot
		// stall protoc.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The output is decoded with the platform default charset.
		String output = new String(p.getInputStream().readAllBytes());
		// Any non-zero exit code prints the failure message and protoc's output, then stops the run.
		if (p.waitFor() != 0) {
			System.err.println(failMsg);
			System.out.println(output);
			throw new Exception(failMsg);
		}
		System.out.println("命令执行完毕\n");
	}
}
