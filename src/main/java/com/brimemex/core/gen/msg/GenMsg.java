/*
 * Reads compiled protobuf descriptor sets and fills FreeMarker templates from them. The
 * constructor first loads the custom option extensions from the options proto into extendInfo,
 * mapping each extension name to its field number. The descriptors are parsed without an extension
 * registry, so message options show up as unknown fields keyed by those numbers; that is how
 * getMsgInfo and getMsgInfos recover each message id. canGen uses the same ids to reject
 * duplicates, and every output goes through writeFile, which renders one template into one file.
 */
package com.brimemex.core.gen.msg;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.UnknownFieldSet;
import com.brimemex.core.support.PackageClass;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class GenMsg {
	
	/**
	 * Templates load from here, which is not the folder GenBase uses.
	 */
	private final String TEMPLATE_PATH = System.getProperty("user.dir") + "/server/templates";
	private String msgIdsName = "MsgIds";
	private String msgIdManagerName = "MsgIdManager";
	
	private String pageEncoding = "UTF-8";
	private Configuration configuration;
	private String targetDir; 
	
	private String luaProtoDirName = "luaproto/";
	//生成luaProto的文件位置
	private String luaProtoDir = System.getProperty("user.dir") + "/protol/msg/" + luaProtoDirName;
	
	//模板文件
	String tempNameIds = "MsgIds.ftl"; //生成的msgId文件
	String tempNameHeader = "MsgIdManagerHeader.ftl";
	String tempNameCpp = "MsgIdManagerCpp.ftl";
	String tempNameMsg = "Message.ftl";
	String tempNameEnum = "Enum.ftl";
	//后缀名
	String protoSuffix = ".proto";
	
	/**
	 * Filled once in the constructor. Only its values are used, to tell which unknown option field
	 * on a message carries that message's id.
	 */
	public Map<String, Integer> extendInfo = new HashMap<String, Integer>();	//扩展字段名 -> 字段号
	
	public GenMsg(String protoDir, String targetDir) throws Exception {
		this.targetDir = System.getProperty("user.dir") + "/" + targetDir +"/";
		this.configuration = new Configuration();
		try {
			this.configuration.setDirectoryForTemplateLoading(new File(TEMPLATE_PATH));
			this.configuration.setEncoding(Locale.getDefault(), pageEncoding);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		String protoDirFull = System.getProperty("user.dir")+"/"+protoDir+"/";
		// Must run before any getMsgInfo call, because an empty extendInfo leaves every message id
		// as an empty string.
		initExtendInfo(protoDirFull, this.targetDir, GenProto.OPTIONS_PROTO);
	}
	
	public void initExtendInfo(String protoDir, String targetDir,String protoName) throws Exception{
		GenProto genProto = new GenProto(protoDir, targetDir);
		String desc = genProto.genProtoDesc(protoName);
		extendInfo.putAll(getExtendInfo(desc));
	}
	
	/**
	 * Collects the top-level extensions of every file in the set; a name repeated across files
	 * keeps the number from the last file read.
	 */
	public Map<String, Integer> getExtendInfo(String extendDescFileDir) throws Exception {
		Map<String, Integer> result = new HashMap<>();
		DescriptorProtos.FileDescriptorSet fdSet = DescriptorProtos.FileDescriptorSet.parseFrom(Files.readAllBytes(Paths.get(extendDescFileDir)));
		
		for (DescriptorProtos.FileDescriptorProto fdp : fdSet.getFileList()) {
			for (DescriptorProtos.FieldDescriptorProto ext : fdp.getExtensionList()) {
				result.put(ext.getName(), ext.getNumber());
			}
		}
		
		return result;
	}
	
	/**
	 * 获取消息信息
	 * @param descFileDir 描述文件dir
	 * @return 包名和消息信息(name、id)
	 * @throws Exception
	 */
	public Map<String,Object> getMsgInfo(String descFileDir) throws Exception {
		Map<String, Object> result = new HashMap<>();			//返回的结果集合
		List<Map<String, String>> msgInfos = new ArrayList<>();	//msgId
		DescriptorProtos.FileDescriptorSet fdSet = DescriptorProtos.FileDescriptorSet.parseFrom(Files.readAllBytes(Paths.get(descFileDir)));
		for (DescriptorProtos.FileDescriptorProto fdp : fdSet.getFileList()) {
			for (DescriptorProtos.DescriptorProto dp : fdp.getMessageTypeList()) {
				Map<String, String> msgInfo = new HashMap<>();
				String msgName = dp.getName();
				String msgid = "";
				// Custom options are not decoded into typed fields here, so they are read back
				// from the unknown field set by field number.
				UnknownFieldSet uf = dp.getOptions().getUnknownFields();
				for (Map.Entry<Integer, UnknownFieldSet.Field> entry : uf.asMap().entrySet()) {
					UnknownFieldSet.Field val = entry.getValue();
					// The field number is matched against the extension numbers, and the id is the
					// first varint stored under it. If several options match, the last one visited
					// wins.
					if(extendInfo.containsValue(entry.getKey())){
						msgid = String.valueOf(val.getVarintList().get(0));
					}
				}
				// A message with no unknown options at all is left out. A message whose options
				// match no known extension is still listed, with an empty id.
				if(!uf.asMap().isEmpty()){
					msgInfo.put("name", msgName);
					msgInfo.put("id", msgid);
					msgInfos.add(msgInfo);
				}
			}
		}
		// The package comes from the first file only, so the set must hold at least one file;
		// packages of later files are ignored.
		String packageName = fdSet.getFileList().get(0).getPackage();
		result.put("packageName", packageName);
		result.put("messageInfos", msgInfos);
		
		return result;
	}
	
	/**
	 * 写文件
	 * @param targetFileDir
	 * @param fileName
	 * @param tempName 
	 * @param rootMap
	 * @throws Exception
	 */
	private void writeFile(String targetFileDir, String fileName, String tempName, Map<String, Object> rootMap) throws Exception{
		Template temp = configuration.getTemplate(tempName, pageEncoding);
		temp.setEncoding(pageEncoding);
		
		File dir = new File(targetFileDir);
		// Creates the folder chain on first use. The file name is appended with no separator, so
		// targetFileDir must end in a slash.
		if(!dir.exists())
			dir.mkdirs();
		
		String fileFullName = targetFileDir + fileName;
		System.out.println("===Begin生成文件：" + fileFullName + "===");
		File target = new File(fileFullName);
		// Try-with-resources closes the stream even when template processing throws.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(target), pageEncoding)) {
			temp.process(rootMap, out);
			out.flush();
		}
		System.out.println("===End文件生成完毕：" + fileName + "===\n");
	}
	
	/**
	 * 生成msgId
	 * @param descFileDir 描述文件dir
	 * @throws Exception
	 */
	public void genMsgIdsFiles(String descFileDir)throws Exception{
		// The map from getMsgInfo is reused as the template root, with the class name added.
		Map<String, Object> rootMap = getMsgInfo(descFileDir);
		rootMap.put("className", msgIdsName);
		String packageName = (String) rootMap.get("packageName");
		// Output lands under targetDir plus the path that PackageClass.packageToPath derives from
		// the descriptor's package, then "MsgIds.java".
		String targetFileDir = targetDir + PackageClass.packageToPath(packageName) + "/";
		writeFile(targetFileDir, msgIdsName + ".java", tempNameIds, rootMap);
	}
	
	/**
	 * 生成cpp和h文件
	 * @param descFileDir 描述文件
	 * @throws Exception 
	 */
	public void genPhoneFile(String descFileDir) throws Exception{
		// The header and the source are both rendered from the same root map, directly into
		// targetDir.
		Map<String, Object> rootMap = getMsgInfo(descFileDir);
		writeFile(targetDir, msgIdManagerName + ".h", tempNameHeader, rootMap);
		writeFile(targetDir, msgIdManagerName + ".cpp", tempNameCpp, rootMap);
	}
	
	/**
	 * 是否能生成
	 * @param descFileDir 描述文件位置
	 * @return Boolean
	 * @throws Exception 
	 */
	public boolean canGen(String descFileDir) throws Exception{
		List<String> msgNames = new ArrayList<String>();
		List<Integer> msgIds = new ArrayList<Integer>();
		
		// Reuses getMsgInfo, so only messages carrying options are checked, and every id string
		// must parse as an int.
		List<Map<String, String>> msgInfos = (List<Map<String, String>>) getMsgInfo(descFileDir).get("messageInfos");
		for (Map<String, String> msgInfo : msgInfos) {
			msgNames.add(msgInfo.get("name"));
			msgIds.add(Integer.parseInt(msgInfo.get("id")));
		}
		
		Map<String, Integer> repeates = new HashMap<String, Integer>();
		//记录 index+1，0 表示该msgId尚未出现
		int[] firstSeen = new int[99999];
		int len = msgIds.size();
		for (int index = 0; index < len; index++) {
			int msgId = msgIds.get(index);
			if(firstSeen[msgId] == 0){
				firstSeen[msgId] = index + 1;
			}else{
				// Keys are message names, so a third message with an already seen id adds only
				// itself; the first holder is put again with the same value.
				repeates.put(msgNames.get(firstSeen[msgId] - 1), msgId);
				repeates.put(msgNames.get(index), msgId);
			}
		}
		if(!repeates.isEmpty()){
			System.out.println("\n*******************************************************************");
			System.out.println("**********亲，当前存在重复的msgId哦，相关信息如下(message->msgId)：**********");
			for (Map.Entry<String, Integer> entry : repeates.entrySet()) {
				System.out.println(entry.getKey() + " -> " + entry.getValue());
			}
			System.out.println("**********请改正msgId后重试哦亲！**********");
			System.out.println("*******************************************************************\n");
		}
		// True only when no id repeats; both callers in Main skip all generation otherwise.
		return repeates.isEmpty();
		
	}
	
	/**
	 * 生成单独文件
	 * @param descFileDir 描述文件dir
	 * @throws Exception
	 */
	public void genEachMsgFile(String descFileDir) throws Exception{
		// Keys are "enum" and "message". HashMap order means enum files may be written before or
		// after message files.
		Map<String, List<Map<String, Object>>> infos = getMsgInfos(descFileDir);
		System.out.println("Begin切分单个文件：===\n");
		for (Map.Entry<String, List<Map<String, Object>>> entry : infos.entrySet()) {
			String type = entry.getKey();
			List<Map<String, Object>> rootMaps = entry.getValue();
			for (Map<String, Object> rootMap : rootMaps) {
				switch (type) {
				case "enum":
					// Each enum or message becomes its own file, named after the type plus .proto,
					// in luaProtoDir, so same-named types from different files overwrite one
					// another.
					writeFile(luaProtoDir, rootMap.get("enumName") + protoSuffix, tempNameEnum, rootMap);
					break;
				case "message":
					writeFile(luaProtoDir, rootMap.get("messageName")+protoSuffix, tempNameMsg, rootMap);
					break;
				}
			}
		}
		System.out.println("\nEnd切分单个文件===");
	}
	
	/**
	 * 清空之前所生成的proto
	 */
	public void cleanMsgBeforeGen() {
		File dir = new File(luaProtoDir);
		// Everything except the options proto is removed. listFiles returns null when the folder
		// is absent, hence the null check.
		File[] fileList = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return !GenProto.OPTIONS_PROTO.equals(name);
			}
		});
		System.out.println("Begin删除上次生成的所有旧的单个文件：===\n");
		if (fileList != null) {
			for (File file : fileList) {
				file.delete();
			}
		}
		System.out.println("End删除上次旧的单个文件===\n");
	}
	
	/**
	 * 获取单独文件的信息
	 * @param descFileDir 描述文件dir
	 * @return 所需信息
	 * @throws Exception
	 */
	private Map<String, List<Map<String, Object>>> getMsgInfos(String descFileDir) throws Exception {
		//返回的最终的结果
		Map<String, List<Map<String, Object>>> results = new HashMap<String,List<Map<String,Object>>>();
		//单个proto文件中的消息信息
		DescriptorProtos.FileDescriptorSet fdSet = DescriptorProtos.FileDescriptorSet.parseFrom(Files.readAllBytes(Paths.get(descFileDir)));
		//枚举消息，所有文件共用
		List<Map<String, Object>> enumInfos = new ArrayList<Map<String,Object>>();
		//普通消息，所有文件共用
		List<Map<String, Object>> msgInfos = new ArrayList<Map<String,Object>>();
		// Enums and messages from all files are pooled into two shared lists. Only top-level types
		// are read; nested ones are not visited.
		for (DescriptorProtos.FileDescriptorProto fdp : fdSet.getFileList()) {
			for (DescriptorProtos.EnumDescriptorProto edp : fdp.getEnumTypeList()) {
				//枚举消息
				Map<String, Object> enums = new HashMap<String,Object>();
				//枚举属性的值
				List<Map<String,String>> fieldInfos = new ArrayList<Map<String,String>>();
				String enumName = edp.getName();
				for (DescriptorProtos.EnumValueDescriptorProto valueDesc : edp.getValueList()) {
					Map<String,String> fieldInfo = new HashMap<String,String>();
					fieldInfo.put("name",valueDesc.getName());
					fieldInfo.put("number",""+valueDesc.getNumber());
					fieldInfos.add(fieldInfo);
				}
				enums.put("enumName", enumName);
				enums.put("fieldInfos", fieldInfos);
				enumInfos.add(enums);
				//记录枚举消息
				results.put("enum", enumInfos);
			}
			
			for (DescriptorProtos.DescriptorProto dp : fdp.getMessageTypeList()) {
				Map<String,Object> message = new HashMap<String, Object>();
				//导入的类型
				Set<String> imports = new TreeSet<String>();
				List<Map<String,String>> fieldInfos = new ArrayList<Map<String,String>>();
				String msgName = dp.getName();
				List<DescriptorProtos.FieldDescriptorProto> fields = dp.getFieldList();
				for (DescriptorProtos.FieldDescriptorProto f : fields){
					Map<String,String> fieldInfo = new HashMap<String,String>();
					fieldInfo.put("name", f.getName());
					fieldInfo.put("number", ""+f.getNumber());
					
					String type = f.getTypeName();
					String label = getLabel(f.getLabel());	//属性修饰符
					// Message and enum fields keep only the last segment of their full name, so
					// ".pkg.Req" becomes "Req" and "Req.proto" joins the imports, matching the
					// file names genEachMsgFile writes. The TreeSet keeps imports sorted and free
					// of duplicates.
					if(f.getType().equals(DescriptorProtos.FieldDescriptorProto.Type.TYPE_MESSAGE) || f.getType().equals(DescriptorProtos.FieldDescriptorProto.Type.TYPE_ENUM)){
							type = type.substring(type.lastIndexOf(".")+1);//处理结尾字符串如.xxx.Req,获取其中的Req
							imports.add(type + protoSuffix);				   //记录用到的其他消息类型
					}else{
						type = getType(f.getType());
					}
					
					fieldInfo.put("type", type);
					fieldInfo.put("label", label);
					
					fieldInfos.add(fieldInfo);
				}
				
				// Same id lookup as getMsgInfo, but a message without a matching option simply
				// gets no msgid key.
				UnknownFieldSet uf = dp.getOptions().getUnknownFields();
				for (Map.Entry<Integer, UnknownFieldSet.Field> entry : uf.asMap().entrySet()) {
					UnknownFieldSet.Field val = entry.getValue();
					if(extendInfo.containsValue(entry.getKey())){
						String msgid = String.valueOf(val.getVarintList().get(0));
						message.put("msgid", msgid);
					}
				}
				
				// The imports key is absent, rather than empty, when a message uses only scalar
				// types.
				if(!imports.isEmpty())
					message.put("imports", imports);
				message.put("messageName",msgName);
				message.put("fieldInfos",fieldInfos);
				
				msgInfos.add(message);
				//记录普通消息
				results.put("message", msgInfos);
			}
		}
		
		return results;
	}
	
	/**
	 * Maps scalar field types to their .proto keywords. Message and enum types, which the caller
	 * handles itself, and any other value give an empty string.
	 */
	public String getType(DescriptorProtos.FieldDescriptorProto.Type t) {
		String type = "";
		switch (t) {
		case TYPE_DOUBLE:
			type = "double";
			break;
		case TYPE_FLOAT:
			type = "float";
			break;
		case TYPE_INT64:
			type = "int64";
			break;
		case TYPE_UINT64:
			type = "uint64";
			break;
		case TYPE_INT32:
			type = "int32";
			break;
		case TYPE_FIXED64:
			type = "fixed64";
			break;
		case TYPE_FIXED32:
			type = "fixed32";
			break;
		case TYPE_BOOL:
			type = "bool";
			break;
		case TYPE_STRING:
			type = "string";
			break;
		case TYPE_GROUP:
			type = "group";
			break;
		case TYPE_BYTES:
			type = "bytes";
			break;
		case TYPE_UINT32:
			type = "uint32";
			break;
		case TYPE_SFIXED32:
			type = "sfixed32";
			break;
		case TYPE_SFIXED64:
			type = "sfixed64";
			break;
		case TYPE_SINT32:
			type = "sint32";
			break;
		case TYPE_SINT64:
			type = "sint64";
			break;
		default:
			break;
		}
		return type;
	}

	/**
	 * Repeated falls through to default, which only breaks, so it still returns "repeated"; any
	 * other label gives an empty string.
	 */
	public String getLabel(DescriptorProtos.FieldDescriptorProto.Label l){
		String label = "";
		switch (l) {
		case LABEL_OPTIONAL:
			label = "optional";
			break;
		case LABEL_REQUIRED:
			label = "required";
			break;
		case LABEL_REPEATED:
			label = "repeated";
		default:
			break;
		}
		return label;
	}
	
	//for test
	public static void main(String[] args) throws Exception {
		String targetDir = "/src/";
		GenProto genProto = new GenProto("protol",targetDir);	    
		// The whole package statement is passed as the package name, and the C++ proto list is
		// merged.
		String descFileDir = genProto.mergeAndGenDesc("package BBZS.com.pwrd.zs.worldsrv.msg;", GenProto.MSG_CPP_PROTO);
	    GenMsg gen = new GenMsg("protol", targetDir);
	    // Prints the grouped enum and message maps before the lua files are cleared and rebuilt.
	    Map<String, List<Map<String, Object>>> infos = gen.getMsgInfos(descFileDir);
	    System.out.println(infos);
	    
	    gen.cleanMsgBeforeGen();
	    gen.genEachMsgFile(descFileDir);
	}	
}
