package com.drabefen.manager.model.configCenter;

/**
 * @Describe 服务器地址的键，如配置中心地址、UMS登录地址等
 */
public class ServerAddressConstant {
    //服务器 查询本地功能开关(含网络)
    public static final String CONFIG_QUERY_LOCALFEATURES = "CONFIG_QUERY_LOCALFEATURES";
    //服务器 查询网络功能开关（不含本地）
    public static final String CONFIG_QUERY_NETFEATURES = "CONFIG_QUERY_NETFEATURES";
    //配置中心 查询本地功能开关(含网络)
    public static final String PRIVATE_CONFIG_LOCALFEATURES = "PRIVATE_CONFIG_LOCALFEATURES";
    //配置中心 查询网络功能开关（不含本地）
    public static final String PRIVATE_CONFIG_NETFEATURES = "PRIVATE_CONFIG_NETFEATURES";
    //配置中心 检查更新
    public static final String PRIVATE_CONFIG_CHECKUPDATE = "PRIVATE_CONFIG_CHECKUPDATE";
    //数据集市 设备上报
    public static final String ANALYSIS_POST_DEVICES = "ANALYSIS_POST_DEVICES";
    //数据集市 回音延时计算
    public static final String ANALYSIS_POST_ECHODELAY = "ANALYSIS_POST_ECHODELAY";
    //数据集市 检查更新
    public static final String ANALYSIS_CHECK_UPDATE = "ANALYSIS_CHECK_UPDATE";
    //oauth 获取访问令牌
    public static final String OAUTH_GET_TOKEN = "OAUTH_GET_TOKEN";
    //UMS 首页接口
    public static final String INTERFACE_HOMEPAGE = "INTERFACE_HOMEPAGE";
    //UMS 查询用户信息地址
    public static final String INTERFACE_QUERY_USERINFO = "INTERFACE_QUERY_USERINFO";
    //UMS 修改用户信息
    public static final String INTERFACE_EDIT_USERINFO = "INTERFACE_EDIT_USERINFO";
    //UMS 查询用户等级
    public static final String INTERFACE_QUERY_USERLEVEL = "INTERFACE_QUERY_USERLEVEL";
    //UMS 查询用户房间列表
    public static final String INTERFACE_QUERY_ALLMEETINGROOM = "INTERFACE_QUERY_ALLMEETINGROOM";
    //UMS 创建绑定码
    public static final String INTERFACE_CREATE_BINDINFO = "INTERFACE_CREATE_BINDINFO";
    //UMS 创建房间
    public static final String INTERFACE_CREATE_MEETINGROOM = "INTERFACE_CREATE_MEETINGROOM";
    //UMS 编辑房间
    public static final String INTERFACE_EDIT_MEETINGROOM = "INTERFACE_EDIT_MEETINGROOM";
    //UMS 获取房间信息
    public static final String INTERFACE_QUERY_MEETINGROOMINFO = "INTERFACE_QUERY_MEETINGROOMINFO";
    //UMS 获取新版房间信息
    public static final String INTERFACE_QUERY_MEETINGROOMINFO_NEW = "INTERFACE_QUERY_MEETINGROOMINFO_NEW";
    //UMS 删除房间
    public static final String INTERFACE_REMOVE_MEETINGROOM = "INTERFACE_REMOVE_MEETINGROOM";
    //UMS 获取所有管理的房间
    public static final String INTERFACE_QUERY_ALLMANAGERMEEINGROOM = "INTERFACE_QUERY_ALLMANAGERMEEINGROOM";
    //UMS 提醒信息
    public static final String INTERFACE_QUERY_REMINDMESSAGE = "INTERFACE_QUERY_REMINDMESSAGE";
    //UMS 获取验证码
    public static final String INTERFACE_QUERY_MOBILECODE = "INTERFACE_QUERY_MOBILECODE";
    //UMS 创建用户(其他版本)
    public static final String INTERFACE_CREATE_USER_V2 = "INTERFACE_CREATE_USER_V2";
}
