/*
 * Maps numeric result codes to their Chinese message texts; index holds the number, which matches
 * the digits in each constant name, with OK as 0.
 */
package com.telnonia.core.enums;

public enum CodeEnum {
    OK(0, "OK"),
    Code100(100, "参数错误"),
    Code101(101, "签名失败"),
    Code201(201, "用户流量不足"),
    Code204(204, "高危地区设备"),
    Code501(501, "终端设备不存在"),
    Code502(502, "禁用的终端设备"),
    Code503(503, "终端设备换卡"),
    Code506(506, "终端设备限速"),
    Code507(507, "终端设备解除限速"),
    Code508(508, "远程关机"),
    Code509(509, "远程重启"),
    Code511(511, "远程修改wifi密码"),
    Code514(514, "远程修改wifi名称"),
    Code515(515, "远程恢复出厂设置"),
    Code601(601, "会话不存在"),
    Code602(602,"设备上报超时");

    private String Message;
    private int index;

    // get set 方法
    public String getMessage() {
        return Message;
    }

    /**
     * Each enum constant is a single JVM-wide instance, so these setters change the message or
     * index seen by every user of that constant.
     */
    public void setMessage(String message) {
        this.Message = message;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    // 构造方法
    private CodeEnum(int index, String Message) {
        this.Message = Message;
        this.index = index;
    }
}
