<div class="formula-desc">
<h4>${name}</h4>
<p>${fullName}</p>
<#if description??><p>${description}</p></#if>
<#if params?has_content><ul><#list params as param><li>${param.name}<#if param.dataType??> (${param.dataType})</#if></li></#list></ul></#if>
<#if returnType??><p>= ${returnType}</p></#if>
</div>
