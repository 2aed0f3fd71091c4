/*
 * Runs an HTTP endpoint on port 1771 that maps eight URL paths to handlers on one MessageAdaptor,
 * then blocks until the server stops. Each handler builds a status-200 reply and reads its input:
 * the m value from a header, falling back to a request parameter, or the raw body for the device
 * report route. It passes that input to a service object created fresh for the request and writes
 * the fastjson form of the result as the body. Errors are reported inside the JSON, not through
 * the HTTP status, and the handlers share no state.
 */
package com.telnonia.core;

import com.alibaba.fastjson.JSON;
import com.nianzai.util.Tools;
import com.telnonia.core.entity.View;
import com.telnonia.core.enums.CodeEnum;
import com.telnonia.core.service.BillService;
import com.telnonia.core.service.FCService;
import com.telnonia.core.service.impl.BillServiceImpl;
import com.telnonia.core.service.impl.BillServiceImpl2;
import com.telnonia.core.service.impl.FCServiceImpl;
import com.telnonia.core.service.impl.LZBillServiceImpl;
import com.telnonia.core.service.impl.NXBillServiceImpl;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zbus.net.Server;
import org.zbus.net.http.Message;
import org.zbus.net.http.Message.MessageProcessor;
import org.zbus.net.http.MessageAdaptor;
import org.zbus.net.http.MessageServer;

public class UFiServer {
    private static Logger logger = LoggerFactory.getLogger(UFiServer.class.getName());
    public static void main(String[] args) throws Exception {
        // Fixed listen port; main ignores its arguments, so nothing overrides it.
        int port = 1771;
        Server server = new MessageServer();
        try {
            //URL规则+路径派控制配置=MessageAdaptor
            MessageAdaptor ioAdaptor = new MessageAdaptor();
            // The m lookup checks the header first, so when a request has both a header and a
            // query parameter named m, the header value wins.
            ioAdaptor.url("/MiFi/Open",new MessageProcessor() {
                public Message process(Message request) {
                    Message res = new Message();
                    // Status stays 200 on every path through this handler; callers must read the
                    // code field of the returned View to tell success from failure.
                    res.setStatus(200);
                    String json = request.getHead("m");
                    if(json == null){
                        json = request.getRequestParam("m");
                    }
                    if(json == null){
                        // Only Open and Get reject a missing m before calling the service; the
                        // reply is code 100, with text saying the header parameter was not
                        // received.
                        View view = new View(100, CodeEnum.Code100.getMessage(),"没有收到header参数");
                        res.setBody(JSON.toJSONString(view));
                    }else {
                        try {
                            // A new FCServiceImpl is built per request, so the handler keeps no
                            // service instance between calls.
                            FCService fcService = new FCServiceImpl();
                            View view = fcService.open(json);
                            res.setBody(JSON.toJSONString(view));
                        } catch (Exception e) {
                            // The exception is only logged at info level; the caller gets a
                            // generic code 100 reply with an empty json field and no detail of the
                            // cause.
                            logger.info(Tools.getExceptionMessage(e));
                        res.setBody(JSON.toJSONString(new View(100, CodeEnum.Code100.getMessage(), "")));
                        }
                    }
                    return res;
                }
            });
            // Same input and error handling as /MiFi/Open, but delegates to getSimCard.
            ioAdaptor.url("/MiFi/Get",new MessageProcessor() {
                public Message process(Message request) {
                    Message res = new Message();
                    res.setStatus(200);
                    String json = request.getHead("m");
                    if(json == null){
                        json = request.getRequestParam("m");
                    }
                    if(json == null){
                        View view = new View(100, CodeEnum.Code100.getMessage(),"没有收到header参数");
                        res.setBody(JSON.toJSONString(view));
                    }else {
                        try {
                            FCService fcService = new FCServiceImpl();
                            View view = fcService.getSimCard(json);
                            res.setBody(JSON.toJSONString(view));
                        } catch (Exception e) {
                            logger.info(Tools.getExceptionMessage(e));
                        res.setBody(JSON.toJSONString(new View(100, CodeEnum.Code100.getMessage(), "")));
                        }
                    }
                    return res;
                }
            });
            ioAdaptor.url("/MiFi/UpdateInfo",new MessageProcessor() {
                public Message process(Message request) {
                    // Sets the request encoding to UTF-8 before reading m; only this route and
                    // /MiFi/Close do so.
                    request.setEncoding("utf-8");
                    Message res = new Message();
                    res.setStatus(200);
                    String json = request.getHead("m");
                    if(json == null){
                        json = request.getRequestParam("m");
                    }
                    // There is no null check here: a missing m reaches updateInfo as null, and
                    // what that method does with it decides the reply, either its View or the code
                    // 100 fallback if it throws.
                    try {
                        FCService fcService = new FCServiceImpl();
                        View view = fcService.updateInfo(json);
                        res.setBody(JSON.toJSONString(view));
                    } catch (Exception e) {
                        logger.info(Tools.getExceptionMessage(e));
                        res.setBody(JSON.toJSONString(new View(100, CodeEnum.Code100.getMessage(), "")));
                    }
                    return res;
                }
            });
             ioAdaptor.url("/MiFi/Update",new MessageProcessor() {
                public Message process(Message request) {
                    Message res = new Message();
                    res.setStatus(200);
                    String json = request.getHead("m");
                    if(json == null){
                        json = request.getRequestParam("m");
                    }
                    try {
                        // /MiFi/Update and /MiFi/Update2 differ only in the BillService
                        // implementation they construct; input and reply handling are the same.
                        BillService billService = new BillServiceImpl();
                        View view = billService.updateFlow(json);
                        res.setBody(JSON.toJSONString(view));
                    } catch (Exception e) {
                        logger.info(Tools.getExceptionMessage(e));
                        res.setBody(JSON.toJSONString(new View(100, CodeEnum.Code100.getMessage(), "")));
                    }
                    return res;
                }
            });
            ioAdaptor.url("/MiFi/Update2",new MessageProcessor() {
                public Message process(Message request) {
                    Message res = new Message();
                    res.setStatus(200);
                    String json = request.getHead("m");
                    if(json == null){
                        json = request.getRequestParam("m");
                    }
                    try {
                        BillService billService = new BillServiceImpl2();
                        View view = billService.updateFlow(json);
                        res.setBody(JSON.toJSONString(view));
                    } catch (Exception e) {
                        logger.info(Tools.getExceptionMessage(e));
                        res.setBody(JSON.toJSONString(new View(100, CodeEnum.Code100.getMessage(), "")));
                    }
                    return res;
                }
            });
            ioAdaptor.url("/MiFi/NXUpdate",new MessageProcessor() {
                public Message process(Message request) {
                    Message res = new Message();
                    res.setStatus(200);
                    String json = request.getHead("m");
                    if(json == null){
                        json = request.getRequestParam("m");
                    }
                    try {
                        NXBillServiceImpl billService = new NXBillServiceImpl();
                        // This route returns the service's map as-is rather than wrapping it in a
                        // View, so the reply has whatever keys the service puts in.
                        Map<String,String> view = billService.updateFlow(json);
                        res.setBody(JSON.toJSONString(view));
                    } catch (Exception e) {
                        // Unlike the View routes, a failure here is only logged; the reply keeps
                        // status 200, and this handler sets no body.
                        logger.info(Tools.getExceptionMessage(e));
                    }
                    return res;
                }
            });
            // 请求数据在body中
            ioAdaptor.url("/api/device/report",new MessageProcessor() {
                public Message process(Message request) {
                    Message res = new Message();
                    res.setStatus(200);
                    // Reads the whole request body as the input string instead of the m header or
                    // parameter.
                    String json = request.getBodyString();
                    try {
                        LZBillServiceImpl billService = new LZBillServiceImpl();
                        Map<String,Object> view = billService.updateFlow(json);
                        res.setBody(JSON.toJSONString(view));
                    } catch (Exception e) {
                        logger.info(Tools.getExceptionMessage(e));
                    }
                    return res;
                }
            });
             ioAdaptor.url("/MiFi/Close",new MessageProcessor() {
                public Message process(Message request) {
                    request.setEncoding("utf-8");
                    Message res = new Message();
                    res.setStatus(200);
                    String json = request.getHead("m");
                    if(json == null){
                        json = request.getRequestParam("m");
                    }
                    try {
                        FCService fcService = new FCServiceImpl();
                        // Close follows the UpdateInfo pattern: UTF-8 encoding, no null check on
                        // m, and the code 100 fallback on exception.
                        View view = fcService.close(json);
                        res.setBody(JSON.toJSONString(view));
                    } catch (Exception e) {
                        logger.info(Tools.getExceptionMessage(e));
                        res.setBody(JSON.toJSONString(new View(100, CodeEnum.Code100.getMessage(), "")));
                    }
                    return res;
                }
            });
            // start binds the adaptor to the port and join blocks the main thread until the server
            // stops; the finally block closes the server whether join returns or start or join
            // throws.
            server.start(port, ioAdaptor);
            server.join();
        } finally {
            server.close();
        }
    }
}
