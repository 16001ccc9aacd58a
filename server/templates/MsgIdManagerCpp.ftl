#include "MsgIdManager.h"

#include <map>

static const std::map<std::string, int> msgIds = {
<#list messageInfos as msg>
	{"${msg.name}", ${msg.id}},
</#list>
};

int MsgIdManager::getMsgId(const std::string& name) {
	std::map<std::string, int>::const_iterator it = msgIds.find(name);
	return it == msgIds.end() ? -1 : it->second;
}

std::string MsgIdManager::getMsgName(int id) {
	for (const auto& entry : msgIds) {
		if (entry.second == id)
			return entry.first;
	}
	return "";
}
