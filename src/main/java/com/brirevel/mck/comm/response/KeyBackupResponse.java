package com.brirevel.mck.comm.response;

/*
   	KeyBackupResponse只返回状态，没有额外的数据
 */
public final class KeyBackupResponse extends BaseResponse
{
}
