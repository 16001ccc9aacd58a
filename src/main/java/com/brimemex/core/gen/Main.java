/*
 * Command-line entry point that picks a generation path by key. The "phone" path merges protos
 * into a descriptor, checks for duplicate ids, and then writes the C++ id manager and one proto
 * per type. The "server" path regenerates the message and options protos and then writes the Java
 * id class.
 */
package com.brimemex.core.gen;

import com.brimemex.core.gen.msg.GenMsg;
import com.brimemex.core.gen.msg.GenProto;

public class Main {
	
	public static void main(String[] args) throws Exception {
		if(args.length < 4){
			System.out.println("useage: key, protoDir, targetDir, packageName");
			return;
		}
		String key = args[0], 
			   protoDir = args[1], 
			   targetDir = args[2], 
			   packageName = args[3];
		// Built before the switch because its constructor loads the option extension numbers that
		// every later id lookup depends on.
		GenMsg genMsg = new GenMsg(protoDir, targetDir);
		switch (key) {
		case "phone": {
			GenProto genProto = new GenProto(protoDir, targetDir);
			String descFileDir = genProto.mergeAndGenDesc(packageName, GenProto.MSG_CPP_PROTO);
			if (genMsg.canGen(descFileDir)) {
				genMsg.genPhoneFile(descFileDir);
				genMsg.cleanMsgBeforeGen();
				genMsg.genEachMsgFile(descFileDir);
			}
		}
			break;
		case "server": {
			GenProto genProto = new GenProto(protoDir,targetDir);
			String  descFileDir = genProto.mergeAndGenDesc(packageName, GenProto.MSG_PROTO);
				//通过生成的proto的二进制文件来获取所属java包名和消息结构体信息
			genProto.genProto(GenProto.MSG_PROTO);		//生成.proto
			genProto.genProto(GenProto.OPTIONS_PROTO);	//生成options的.proto文件
			if (genMsg.canGen(descFileDir)) {
				genMsg.genMsgIdsFiles(descFileDir);	//生成java的MsgIds
			}
		}
			break;
		default:
			System.out.println("错误的key类型!" + key);
			break;
		}
	}
}
