// Interface of the remote service tier (a separate program, not in this repository) that RCPService
// reaches through Hessian: only the methods its callers use. stubs/ serves it with RpcServer.
package com.telnonia.rpc.base.service;

import java.util.List;
import java.util.Map;

public interface BaseService {

    void execSql(String sql);

    Map<String, Object> getMap(String sql);

    List<Map<String, Object>> getMapList(String sql);
}
