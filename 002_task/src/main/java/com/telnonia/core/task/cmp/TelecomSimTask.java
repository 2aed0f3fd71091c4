/*
 * Runs pending suspend and resume tasks from simtask in two passes. The first pass reads the mifi
 * database and handles only tasks whose kasid is in TelecomCMP.simact. The second reads ufiiccid,
 * excludes kasid 23, 25 and 26, and can also clear real-name data. Each handled task is marked
 * state=1 with the update time and the call result in resut, with a 2-second pause between
 * platform calls.
 */
package com.telnonia.core.task.cmp;

import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.nianzai.util.Tools;

import java.util.List;
import java.util.Map;

public class TelecomSimTask {


    public static void main(String args[]) {
        //查询需要停复机的卡

        String sql="select * from simtask where state=0";
        List<Map<String, Object>> simlist= DAOHelper.find("mifi",sql);
        if(simlist!=null&&simlist.size()>0){
            for (Map<String, Object> m : simlist
            ) {
               String id=m.get("id").toString();
                String accessNumber=m.get("accessNumber").toString();
                int optask= Integer.parseInt(m.get("optask").toString());//optask   1  停机   2 复机
                int kasid=Integer.parseInt(m.get("kasid").toString());
                // Tasks whose kasid is not a simtype-1 account stay at state 0 and are read again
                // on every run.
                if(TelecomCMP.simact.contains(kasid)){
                    int k=0;
                    // optask 1 maps to orderTypeId 19 and optask 2 to 20; any other optask keeps k
                    // at 0 but the task is still marked done.
                    if(optask==1){
                        //停机
                        k=TelecomCMP.disabledNumberService(kasid,accessNumber,19);
                    }
                    if(optask==2){
                        k=TelecomCMP.disabledNumberService(kasid,accessNumber,20);
                    }
                    String ups="update simtask set state=1,updtm="+DateTimeUtil.longtime()+",resut="+k+" where id="+id;
                    DAOHelper.execute("mifi",ups);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        Tools.getExceptionMessage(e);
                    }
                }

            }
        }


        //其他

        sql="select * from simtask where state=0 and kasid not IN (23,25,26)";
        // The same table name is read from the ufiiccid database this time.
        simlist= DAOHelper.find("ufiiccid",sql);
        if(simlist!=null&&simlist.size()>0){
            for (Map<String, Object> m : simlist
            ) {
                String id=m.get("id").toString();
                String accessNumber=m.get("accessNumber").toString();
                String iccid=m.get("iccid").toString();
                int optask= Integer.parseInt(m.get("optask").toString());//optask   1  停机   2 复机  3 解绑实名
                int kasid=Integer.parseInt(m.get("kasid").toString());

                int k=0;
                if(optask==1){
                    //停机
                    k=TelecomCMP.disabledNumberService(kasid,accessNumber,19);
                }
                if(optask==2){
                    k=TelecomCMP.disabledNumberService(kasid,accessNumber,20);
                }

                // On a successful clear the iccidtemp record is set back to 未实名, so it shows as
                // needing verification again.
                if(optask==3){
                    k= TelecomCMP.ClearAuth(kasid,iccid);
                    if(k==1){
                        String ss="update iccidtemp set realstate='未实名' where iccid='"+iccid+"'";
                        DAOHelper.execute("ufiiccid",ss);
                    }
                }

                // k is stored whatever the outcome, so state=1 only means the task was attempted.
                String ups="update simtask set state=1,updtm="+DateTimeUtil.longtime()+",resut="+k+" where id="+id;
                DAOHelper.execute("ufiiccid",ups);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Tools.getExceptionMessage(e);
                }
            }
        }
    }

}
