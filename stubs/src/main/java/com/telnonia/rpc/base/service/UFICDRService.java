// Interface of the remote service tier (a separate program, not in this repository) that RCPService
// reaches through Hessian: only the methods its callers use. stubs/ serves it with RpcServer.
package com.telnonia.rpc.base.service;

public interface UFICDRService {

    void execSql(String sql);
}
