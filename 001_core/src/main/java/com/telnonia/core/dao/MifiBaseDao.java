/*
 * Looks up a device's organization id by its serial through the remote MiFi service, in a table
 * whose name is derived from that serial.
 */
package com.telnonia.core.dao;

import com.telnonia.core.util.ProjectConstants;
import com.telnonia.core.util.ProjectTools;

import java.util.List;

public class MifiBaseDao {

    public static int getOrgId(String devid){
        // Falls back to SYSORG when no row is found; a non-numeric first field makes parseInt
        // throw.
        int orgid = ProjectConstants.SYSORG;
        String orgsql = "select orgid from "+ ProjectTools.getTableNameBySN(devid)+" where devid = '"+ProjectTools.escapeSql(devid)+"'";
        List<Object> orglst = RCPService.getMifiService().getFields(orgsql);
        if(null != orglst && orglst.size()>0){
            String orgStr = String.valueOf(orglst.get(0));
            orgid = Integer.parseInt(orgStr);
        }
        return orgid;
    }

}
