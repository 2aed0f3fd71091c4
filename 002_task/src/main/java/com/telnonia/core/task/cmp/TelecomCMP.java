/*
 * Loads the carrier API accounts from the kas table once, when the class is first used, and wraps
 * signed HTTPS POST calls to the telecom connectivity platform: real-name status lookup, clearing
 * real-name data, monthly flow and SIM info batch queries, service activation, and suspend or
 * resume. Each call looks up an Operator by kas id, takes an MD5 signature over the payload (JSON
 * body or query text), the operator secret and a timestamp, and sends the AppKey, Sign and
 * Timestamp headers. A signing failure leaves Sign empty and the request is still sent, while a
 * transport failure leaves the response empty, which the methods turn into their default result.
 * The main entry point checks unverified cards in appusericcid and records any success in both the
 * mifi and simp databases.
 */
package com.telnonia.core.task.cmp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.DateTimeUtil;
import com.nianzai.util.Tools;
import com.telnonia.core.task.iot.telecom.Operator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelecomCMP {
    private final static Logger log = LoggerFactory.getLogger(TelecomCMP.class);

    /**
     * Keyed by kas.id and filled only by the static block, so every method's index argument must
     * be one of those ids; an unknown id gives a null Operator.
     */
    public static  Map<Integer,Operator> account=new HashMap<Integer,Operator>();
    /**
     * Ids of kas rows with simtype 1; TelecomSimTask uses this list to decide which mifi tasks it
     * runs.
     */
    public static List<Integer> simact=new ArrayList<Integer>();
    static {
        //查询接口账户
        String sql="select * from kas where (simtype=1 or simtype=2) and isp=3";
        // Only rows with simtype 1 or 2 and isp 3 are loaded; each column is read through
        // toString, so a null in any of the five read fields ends class initialization with an
        // exception.
        List<Map<String , Object>> list= DAOHelper.find("mifi",sql);
        for (Map<String , Object> l:list
        ) {
            int id=Integer.parseInt(l.get("id").toString());
            String app_key=l.get("app_key").toString();
            String app_screct=l.get("app_screct").toString();
            String custnumber=l.get("custnumber").toString();
            int simtype=Integer.parseInt(l.get("simtype").toString());
            // Both simtypes get an Operator in account, but only simtype 1 ids are also listed in
            // simact.
            if(simtype==1){
                simact.add(id);
            }
            Operator oper=new Operator();
            oper.setUser(app_key);
            oper.setSecretkey(app_screct);
            oper.setCustNumber(custnumber);
            account.put(id,oper);
        }
    }

    /**
     * Checks cards for user 324 that have a third ICCID still at state3=0, asks account 1 for
     * their real-name status, and updates both databases only when the status is 30005; every
     * other outcome leaves the row for the next run.
     */
    public static void main(String args[]) {
        log.info("电信实名检查开始...");

        //检查需要实名的卡是否已经实名

        String q = "SELECT * FROM `appusericcid`  WHERE iccid3 is not null and state3=0 and uid=324 and devid is not null";
        List<Map<String, Object>> l = DAOHelper.find("mifi", q);
        if (l == null || l.size() == 0) {
            return;
        }
        for (Map<String, Object> m : l
        ) {
            String id = m.get("id").toString();
            String iccid3 = m.get("iccid3").toString();
            // iccid3 must be at least 19 characters long or substring throws; a 20-character value
            // is sent without its last character.
            String iccid = iccid3.substring(0, 19);//只取卡号前19位
            // Account id 1 is fixed here and must exist in account, or AuthStatus fails on a null
            // Operator.
            int k = AuthStatus(1, iccid);
            // Only 30005 counts as success; the -1 from a failed call or an unparsable reply is
            // handled the same as an unverified card.
            if (k == 30005) {
                System.out.println(iccid3+ "实名成功");
                log.info(iccid3+ "实名成功");
                //如果实名成功就修改mifi数据库
                //数据库表 appusericcid  state3 1为实名成功 0为未实名
                String u = "UPDATE appusericcid SET state3=1 WHERE id=" + id;
                DAOHelper.execute("mifi", u);
                //如果实名成功就修改simp数据库
                //数据库表 sim
                String simq = "update sim set remks='个人实名' where iccid='" + iccid3 + "'";
                DAOHelper.execute("simp", simq);
                continue;
            }
            log.info(iccid3 + "未实名");
            //实名失败  不做状态修改 之后还要实名
            System.out.println(iccid3 + "未实名");
        }
        log.info("电信实名检查结束");
    }



    /**
     * 查询卡是否实名接口
     *
     */
    public static int AuthStatus(int index, String iccid) {
        // Stays -1 unless the reply parses and its code is 0, in which case it becomes
        // data.status.
        int res=-1;
        Operator op = account.get(index);
        String url ="https://cmp-api.ctwing.cn:20164/api/v1/na/auth/qryAuthStatus";
        // The signature is computed over this exact string, so any change to the body format has
        // to happen before signing.
        String body = "{\"iccid\":\""+iccid+"\"}";
        String timestamp=DateTimeUtil.longtime();
        String sign="";
        try {
            // Sign is MD5 of body, then secret, then timestamp, and the same timestamp value goes
            // into the header, so both must come from this one variable.
            sign = SignUtil.signMD5(body+op.getSecretkey()+timestamp);
        } catch (Exception e1) {
            log.info(Tools.getExceptionMessage(e1));
        }
        Map<String, String> header=new HashMap<String,String>();
        header.put("AppKey",op.getUser());
        header.put("Sign",sign);
        header.put("Timestamp",timestamp);
        String content="";
        try {
            content=HttpUtils.getContentByPost(url,body,header);
        } catch (IOException e) {
            log.info(Tools.getExceptionMessage(e));
        }
        // An empty response parses to null, which maps to code -1 below.
        JSONObject resJson = JSONObject.parseObject(content);
        int resCode = resJson == null ? -1 : resJson.getIntValue("code");
        if(resCode==0){
            // data is re-read as its own JSON text before status is taken from it.
            JSONObject resState= JSONObject.parseObject(resJson.getString("data"));
            res=resState.getIntValue("status");
        }
        return res;
    }



    public static int  ClearAuth(int index,String  iccid){
        // Returns 1 when the platform answers code 0 and 0 otherwise; unlike AuthStatus there is
        // no -1.
        int res=0;
        Operator op = account.get(index);
        String url ="https://cmp-api.ctwing.cn:20164/api/v1/na/auth/clearAuthInfo";
        String body = "{\"iccid\":\""+iccid+"\"}";
        String timestamp=DateTimeUtil.longtime();
        String sign="";
        try {
            sign = SignUtil.signMD5(body+op.getSecretkey()+timestamp);
        } catch (Exception e1) {
            log.info(Tools.getExceptionMessage(e1));
        }
        Map<String, String> header=new HashMap<String,String>();
        header.put("AppKey",op.getUser());
        header.put("Sign",sign);
        header.put("Timestamp",timestamp);
        String content="";
        try {
            content=HttpUtils.getContentByPost(url,body,header);
        } catch (IOException e) {
            log.info(Tools.getExceptionMessage(e));
        }
        // The raw reply is logged with the ICCID so a clear request can be traced.
        log.info(iccid+","+content);
        JSONObject resJson = JSONObject.parseObject(content);
        int resCode = resJson == null ? -1 : resJson.getIntValue("code");
        if(resCode==0){

            res=1;
        }
        return res;
    }

    /**
     * 流量查询-资源池接口
     * 批量查询多个号码的单个自然月使用情况
     */
    public static List<Map<String , String>> batchQryFlowByMonth(int index,List accessNumbers, String month){
        // One map per card, holding accessNumber and flowAmount as strings; an empty list means
        // the call failed, the code was not 0, or data held no array.
        List<Map<String , String>> result=new ArrayList<Map<String , String>>();

        Operator op = account.get(index);
        String url ="https://cmp-api.ctwing.cn:20164/api/v1/batchQry/batchQryFlowByMonth";
        Map m=new HashMap();
        m.put("custNumber",op.getCustNumber());
        m.put("month",month);
        m.put("accessNumbers", accessNumbers);
        // Serialized before signing, so the signature covers exactly the text that is posted.
        String body = JSON.toJSONString(m);
        String timestamp=DateTimeUtil.longtime();
        String sign="";
        try {
            sign = SignUtil.signMD5(body+op.getSecretkey()+timestamp);
        } catch (Exception e1) {
            log.info(Tools.getExceptionMessage(e1));
        }
        Map<String, String> header=new HashMap<String,String>();
        header.put("AppKey",op.getUser());
        header.put("Sign",sign);
        header.put("Timestamp",timestamp);
        String content="";
        try {
            content=HttpUtils.getContentByPost(url,body,header);
        } catch (IOException e) {
            log.info(Tools.getExceptionMessage(e));
        }

        // A reply of length 0 or 1 is skipped, so a transport failure returns the empty list.
        if(content.length()>1){
            JSONObject resJson = JSONObject.parseObject(content);
            int resCode =  resJson.getIntValue("code");
            if(resCode==0){
                System.out.println( resJson.getString("data"));
                JSONArray array=JSONObject.parseArray(resJson.getString("data"));
                if(array!=null){
                    for (Object item:array
                    ) {
                        JSONObject card=(JSONObject) item;
                        String accessNumber=card.getString("accessNumber");
                        String flowAmount=card.getString("flowAmount");

                        Map<String , String> mm=new HashMap<String ,String > ();
                        mm.put("accessNumber",accessNumber);
                        mm.put("flowAmount",flowAmount);
                        result.add(mm);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 查询号码信息接口
     * 根据群组ID/接入号码/接入号码批量查询接口
     */
    public static List<Map<String , String>> batchQrySimInfo(int index,List accessNumbers){
        List<Map<String , String>> result=new ArrayList<Map<String , String>>();

        Operator op = account.get(index);
        String url ="https://cmp-api.ctwing.cn:20164/api/v1/prod/batchQrySimInfo";
        Map m=new HashMap();
        m.put("custNumber",op.getCustNumber());
        m.put("groupId","");
        m.put("simStatus","");
        m.put("accessNumbers", accessNumbers);
        String body = JSON.toJSONString(m);
        String timestamp=DateTimeUtil.longtime();
        String sign="";
        try {
            sign = SignUtil.signMD5(body+op.getSecretkey()+timestamp);
        } catch (Exception e1) {
            log.info(Tools.getExceptionMessage(e1));
        }
        Map<String, String> header=new HashMap<String,String>();
        header.put("AppKey",op.getUser());
        header.put("Sign",sign);
        header.put("Timestamp",timestamp);
        String content="";
        try {
            content=HttpUtils.getContentByPost(url,body,header);
        } catch (IOException e) {
            log.info(Tools.getExceptionMessage(e));
        }

        if(content.length()>1){
            JSONObject resJson = JSONObject.parseObject(content);
            int resCode =  resJson.getIntValue("code");
            if(resCode==0){
                System.out.println( resJson.getString("data"));
                JSONObject data=JSONObject.parseObject(resJson.getString("data"));
                // Unlike the flow query, the card list sits one level deeper, under
                // data.qrySimInfoList.
                JSONArray array=JSONObject.parseArray(data.getString("qrySimInfoList"));
                if(array!=null){
                    for (Object item:array
                    ) {
                        JSONObject card=(JSONObject) item;
                        String rt=card.getString("result");
                        // Entries whose result is not "1" are dropped without being reported.
                        if(rt.equals("1")){
                            String accessNumber=card.getString("accessNumber");
                            String simStatus=card.getString("simStatus");
                            // Codes 1 to 6 become Chinese labels, and any other value passes
                            // through unchanged; each later check sees the already replaced label,
                            // so a label can never match a later code.
                            if(simStatus.equals("1")){
                                simStatus="可激活";
                            }
                            if(simStatus.equals("2")){
                                simStatus="测试激活";
                            }
                            if(simStatus.equals("3")){
                                simStatus="测试去激活";
                            }
                            if(simStatus.equals("4")){
                                simStatus="在用";
                            }
                            if(simStatus.equals("5")){
                                simStatus="停机";
                            }
                            if(simStatus.equals("6")){
                                simStatus="运营商管理状态";
                            }

                            Map<String , String> mm=new HashMap<String ,String > ();
                            mm.put("accessNumber",accessNumber);
                            mm.put("simStatus",simStatus);
                            result.add(mm);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 查询实名认证状态通知接口（集团准入）
     */
    public static List<Map<String , String>> qryRealNameStatus(int index,List accessNumbers){
        List<Map<String , String>> result=new ArrayList<Map<String , String>>();

        Operator op = account.get(index);
        String url ="https://cmp-api.ctwing.cn:20164/api/v1/realName/qryRealNameStatus";
        // The body is only the JSON array of numbers, such as ["n1","n2"], with no custNumber
        // wrapper.
        String body = JSON.toJSONString(accessNumbers);

        String timestamp=DateTimeUtil.longtime();
        String sign="";
        try {
            sign = SignUtil.signMD5(body+op.getSecretkey()+timestamp);
        } catch (Exception e1) {
            log.info(Tools.getExceptionMessage(e1));
        }
        Map<String, String> header=new HashMap<String,String>();
        header.put("AppKey",op.getUser());
        header.put("Sign",sign);
        header.put("Timestamp",timestamp);
        String content="";
        try {
            content=HttpUtils.getContentByPost(url,body,header);
        } catch (IOException e) {
            log.info(Tools.getExceptionMessage(e));
        }
        if(content.length()>1){
            JSONObject resJson = JSONObject.parseObject(content);
            int resCode =  resJson.getIntValue("code");
            if(resCode==0){
                System.out.println( resJson.getString("data"));
                JSONObject data=JSONObject.parseObject(resJson.getString("data"));
                JSONArray array=JSONObject.parseArray(data.getString("statusList"));
                if(array!=null){
                    for (Object item:array
                    ) {
                        JSONObject card=(JSONObject) item;
                        String accessNumber=card.getString("accessNumber");
                        String status=card.getString("status");
                        // "1" becomes 已实名 and any other non-null status becomes 未实名.
                        if(status.equals("1")){
                            status="已实名";
                        }else{
                            status="未实名";
                        }
                        Map<String , String> m=new HashMap<String ,String > ();
                        m.put("accessNumber",accessNumber);
                        m.put("status",status);
                        result.add(m);
                    }
                }
            }
        }
        return result;
    }


    //请求服务激活接口

    public static int requestServActive(int index,String accessNumber){
        int res=0;
        Operator op = account.get(index);
        // The number is sent in the query string with an empty POST body, so the sign input is
        // "access_number=" plus the number, then secret and timestamp.
        String url ="https://cmp-api.ctwing.cn:20164/5gcmp/openapi/v1/common/requestServActive?access_number="+accessNumber;
        String timestamp=DateTimeUtil.longtime();
        String sign="";
        try {
            sign = SignUtil.signMD5("access_number="+accessNumber+op.getSecretkey()+timestamp);
        } catch (Exception e1) {
            log.info(Tools.getExceptionMessage(e1));
        }
        Map<String, String> header=new HashMap<String,String>();
        header.put("AppKey",op.getUser());
        header.put("Sign",sign);
        header.put("Timestamp",timestamp);
        String content="";
        try {
            content=HttpUtils.getContentByPost(url,"",header);
        } catch (IOException e) {
            log.info(Tools.getExceptionMessage(e));
        }
        JSONObject resJson = JSONObject.parseObject(content);
        int resCode = resJson == null ? -1 : resJson.getIntValue("code");
        // Returns 1 on code 0; a missing or unparsable reply gives 0.
        if(resCode==0){
            res=1;
        }
        return res;
    }

    //停（复）机接口
    public static int  disabledNumberService(int index,String accessNumber,int orderTypeId){
        int res=0;
        Operator op = account.get(index);
        // orderTypeId selects the action; TelecomSimTask passes 19 to suspend and 20 to resume.
        String url ="https://cmp-api.ctwing.cn:20164/5gcmp/openapi/v1/common/disabledNumberService?access_number="+accessNumber+"&orderTypeId="+orderTypeId;
        String timestamp=DateTimeUtil.longtime();
        String sign="";
        try {
            // The signed text repeats the query parameters in the same order as the URL.
            sign = SignUtil.signMD5("access_number="+accessNumber+"&orderTypeId="+orderTypeId+op.getSecretkey()+timestamp);
        } catch (Exception e1) {
            log.info(Tools.getExceptionMessage(e1));
        }
        Map<String, String> header=new HashMap<String,String>();
        header.put("AppKey",op.getUser());
        header.put("Sign",sign);
        header.put("Timestamp",timestamp);
        String content="";
        try {
            content=HttpUtils.getContentByPost(url,"",header);
        } catch (IOException e) {
            log.info(Tools.getExceptionMessage(e));
        }
        System.out.println(content);
        if(content.length()>1){
            // This reply is scanned as text for result tags rather than parsed as JSON; any
            // <result>0</result> sets 1 and nothing resets it, so a reply with only
            // <result>1</result> returns 0.
            Pattern    r = Pattern.compile("<result>(.*?)</result>");
            Matcher    m = r.matcher(content);
            while (m.find()) {
                String rsp = m.group(1);
                if(rsp.equals("0")){
                    res=1;
                }
            }
        }
        return res;
    }



    /**
     * Requests a customized auth login token using fixed iccid, phone and credential literals
     * instead of an account entry, and only prints the reply.
     */
    public static void getToken(){
        String url ="https://cmp-api.ctwing.cn:20164/api/v1/na/customizedAuthApi/getCustomizedAuthLoginToken";
        Map m=new HashMap();
       m.put("iccid","8986000000000000000");
        m.put("phoneNum","17200000000");
        m.put("callbackUrl", "");
        String body = JSON.toJSONString(m);
        String timestamp=DateTimeUtil.longtime();
        String sign="";
        try {
            // The secret and AppKey are literals, so this call does not read account.
            sign = SignUtil.signMD5(body+"YOUR_APP_SECRET"+timestamp);
        } catch (Exception e1) {
           log.info(Tools.getExceptionMessage(e1));
        }
        Map<String, String> header=new HashMap<String,String>();
        header.put("AppKey","YOUR_APP_KEY");
        header.put("Sign",sign);
        header.put("Timestamp",timestamp);
        String content="";
        try {
            content=HttpUtils.getContentByPost(url,body,header);
        } catch (IOException e) {
            log.info(Tools.getExceptionMessage(e));
        }
        System.out.println(content);

    }


}
