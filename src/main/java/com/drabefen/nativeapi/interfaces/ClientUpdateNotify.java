package com.drabefen.nativeapi.interfaces;

/**
 * 客户端升级检查回调, given to ClientUpdate.startUpdate.
 */
public interface ClientUpdateNotify {
}
