/*
 * Decides whether an entity is built on one of four time-sequence template entities, using either
 * its comma-separated inheritance path of entity IDs or a list of parent entity numbers. Both
 * checks are reached through a lazily created singleton. Each check tests entityNumber only for
 * null and otherwise ignores it.
 */
package kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class HisCommonEditPluginService {
    private static volatile HisCommonEditPluginService service = null;

    private HisCommonEditPluginService() {
    }

    public static HisCommonEditPluginService getInstance() {
        if (service == null) {
            synchronized (HisCommonEditPluginService.class) {
                if (service == null) {
                    service = new HisCommonEditPluginService();
                }
            }
        }
        return service;
    }

    /**
     * 是否为溢出模版（按继承路径判断）
     */
    public boolean isOriTimeSeqTpl(String entityNumber, String inheritPath) {
        if (entityNumber == null) {
            return false;
        }
        if(StringUtils.isEmpty(inheritPath)) {
        	return false;
        }
        // A path without a comma returns false, so a single-ID path is never looked up even if
        // that ID is a template.
        if (!inheritPath.contains(",")) {
			return false;
		}
		String[] strEntityCode = inheritPath.split(",");
		if (strEntityCode == null) {
			return false;
		}
		
		for (String entityCode : strEntityCode) {
			// Each ID is resolved through the metadata cache in path order. The first template
			// name returns true, while an empty name ends the loop with false even if a later ID
			// would match. Example: for "id1,id2" where id1 names hbp_oritimeseqtpl, the result is
			// true.
			String name = EntityMetadataCache.getDataEntityTypeById(entityCode).getName();
			if (StringUtils.isEmpty(name)) {
				return false;
			}
			if (Arrays
					.asList("hbp_oritimeseqtpl", "hbp_orimintimeseqtpl", "hbp_nonoritimeseqtpl", "hbp_nonorimintimeseqtpl")
					.contains(name)) {
				return true;
			}
		}
		
		return false;
    }

    /**
     * 是否为溢出模版（按父实体列表判断）
     */
    public boolean isOriTimeSeqTpl(String entityNumber, List<String> parentEntity) {
        if (entityNumber == null) {
            return false;
        }
        if (CollectionUtils.isEmpty(parentEntity)) {
            return false;
        }
        // Any one of the four template numbers in the list gives true; the order of the list and
        // any duplicates do not matter.
        Set<String> parentSet = parentEntity.stream().collect(Collectors.toSet());
		if (!parentSet.contains("hbp_oritimeseqtpl") && !parentSet.contains("hbp_orimintimeseqtpl")
				&& !parentSet.contains("hbp_nonoritimeseqtpl") && !parentSet.contains("hbp_nonorimintimeseqtpl")) {
			return false;
		}
		return true;

    }
}
