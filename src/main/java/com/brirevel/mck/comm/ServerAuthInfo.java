/*
 * Carries what is needed to authenticate against identity servers: a list of server addresses, an
 * app ID and secret, a bound key ID and a device ID. The list can be set directly or parsed from a
 * comma-separated ip:port string, and getServerListString turns it back into that form. The
 * constructor starts every string and the list empty, so getters return non-null values until a
 * setter stores null.
 */
package com.brirevel.mck.comm;

import java.util.ArrayList;
import java.util.List;

public class ServerAuthInfo {
    /*身份认证服务信息列表*/
    private List<ServerInfo> mServerList;
    /*应用ID和密码*/
    private String mAppID;
    private String mAppSecret;
    /*绑定的密钥ID*/
    private String mKeyID;
    /*设备ID*/
    private String mDeviceID;

    public String getDeviceID() {
        return mDeviceID;
    }
    public void setDeviceID(String mDeviceID) {
        this.mDeviceID = mDeviceID;
    }

    public ServerAuthInfo()
    {
        mServerList = new ArrayList<>();
        mAppID = "";
        mAppSecret = "";
        mKeyID = "";
        mDeviceID = "";
    }

    public List<ServerInfo> getServerList()
    {
        return mServerList;
    }
    public void setServerList(List<ServerInfo> list)
    {
        mServerList = list;
    }

    /*
        addr-list格式为：
        addr-0_ip:port,addr-1_ip:port,... ...
    */
    public void setServerListString(String addrList)
    {
        List<ServerInfo> dataList = new ArrayList<>();

        String spliter = ",";
        String splitter2 = ":";
        // addrList must not be null. trim only removes outer whitespace, so a space after a comma
        // stays in the IP, and "host: 80" fails to parse.
        String trimData = addrList.trim();
        String[] adds = trimData.split(spliter);

        for(int i = 0; i < adds.length; i++)
        {
            String addPairs = adds[i];
            ServerInfo addInfo = new ServerInfo();

            int spliterpos = addPairs.indexOf(splitter2);

            if(-1 != spliterpos)
            {
                String portStr = addPairs.substring(spliterpos + 1);
                int port;
                try
                {
                    port = Integer.parseInt(portStr);
                }catch (Exception exception){
                    // A port that is not a valid int, as in "host:abc" or "host:", skips only that
                    // entry.
                    continue;
                }
                String addStr = addPairs.substring(0, spliterpos);
                addInfo.setIP(addStr);
                addInfo.setPort(port);
                dataList.add(addInfo);
            }
        }
        // Replaces the whole list, so input with no valid entries leaves an empty list.
        mServerList = dataList;
    }

    public String getServerListString()
    {
        String listStr = "";
        if(null != mServerList)
        {
            for (int i = 0; i < mServerList.size(); i++)
            {
                ServerInfo addInfo = mServerList.get(i);
                // Each entry ends with a comma, so two servers give "a:1,b:2," and an empty or
                // null list gives "".
                listStr = listStr + addInfo.getIP() + ":" + addInfo.getPort() + ",";
            }
        }
        return listStr;
    }

    public String getAppID() {
        return mAppID;
    }

    public void setAppID(String mAppID) {
        this.mAppID = mAppID;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    public void setAppSecret(String mAppSecret) {
        this.mAppSecret = mAppSecret;
    }

    public String getKeyID() {
        return mKeyID;
    }

    public void setKeyID(String mKeyID) {
        this.mKeyID = mKeyID;
    }

}
