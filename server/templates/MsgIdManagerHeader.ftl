#ifndef MSG_ID_MANAGER_H
#define MSG_ID_MANAGER_H

#include <string>

class MsgIdManager {
public:
	// -1 when no message has that name.
	static int getMsgId(const std::string& name);
	// "" when no message has that id.
	static std::string getMsgName(int id);
};

#endif
