syntax = "proto2";
<#if msgid??>
import "options.proto";
</#if>
<#if imports??>
<#list imports as file>
import "${file}";
</#list>
</#if>

message ${messageName} {
<#if msgid??>
	option (msgid) = ${msgid};
</#if>
<#list fieldInfos as field>
	${field.label} ${field.type} ${field.name} = ${field.number};
</#list>
}
