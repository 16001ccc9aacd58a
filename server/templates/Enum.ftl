syntax = "proto2";

enum ${enumName} {
<#list fieldInfos as field>
	${field.name} = ${field.number};
</#list>
}
