/*
 * Holds one Hessian client proxy for each of four remote services. They are created once in the
 * static initializer from URLs in the server properties and handed out through static getters
 * shared by all callers, such as the DAO classes.
 */
package com.telnonia.core.dao;

import com.caucho.hessian.client.HessianProxyFactory;
import com.nianzai.util.PropertiesUtil;
import com.nianzai.util.Tools;
import com.telnonia.rpc.base.service.ActionService;
import com.telnonia.rpc.base.service.BaseService;
import com.telnonia.rpc.base.service.UFICDRService;
import com.telnonia.rpc.mifi.service.MiFiService;

import java.net.MalformedURLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RCPService {

    private static final Log log = LogFactory.getLog(RCPService.class);
    private static MiFiService mifiService = null;
    private static ActionService actionService = null;
    private static UFICDRService uficdrService = null;
    private static BaseService baseService = null;

    static {
        HessianProxyFactory factory = new HessianProxyFactory();
        String mifiurl = PropertiesUtil.getValue("server", "mifiserviceurl");
        String actionurl = PropertiesUtil.getValue("server", "actionserviceurl");
        String uficdrurl = PropertiesUtil.getValue("server", "uficdrserviceurl");
        String baseurl = PropertiesUtil.getValue("server", "baseserviceurl");
        // The proxies are created in order inside one try block. If a URL is malformed, the
        // exception is only logged, and that service plus any created after it stay null, so the
        // getters can return null.
        try {
            mifiService = (MiFiService) factory.create(MiFiService.class, mifiurl);
            actionService = (ActionService) factory.create(ActionService.class, actionurl);
            uficdrService = (UFICDRService) factory.create(UFICDRService.class, uficdrurl);
            baseService = (BaseService) factory.create(BaseService.class, baseurl);
        } catch (MalformedURLException e) {
            log.info(Tools.getExceptionMessage(e));
        }
    }

    public static MiFiService getMifiService() {
        return mifiService;
    }

    public static ActionService getActionService() {
        return actionService;
    }

    public static UFICDRService getUficdrService() {
        return uficdrService;
    }

    public static BaseService getBaseService() {
        return baseService;
    }
}
