// Interface of the remote service tier (a separate program, not in this repository) that RCPService
// reaches through Hessian: only the methods its callers use. stubs/ serves it with RpcServer.
package com.telnonia.rpc.mifi.service;

import java.util.List;
import java.util.Map;

public interface MiFiService {

    void execSql(String sql);

    List<Object> getFields(String sql);

    List<Map<String, Object>> getMapList(String sql);
}
