<#if packageName?has_content>
package ${packageName};

</#if>
public class ${className} {
<#list messageInfos as msg>
	public static final int ${msg.name} = ${msg.id};
</#list>
}
