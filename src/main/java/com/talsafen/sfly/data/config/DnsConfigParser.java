/*
 * Holds the DNS settings a VPN resolver setup is built from, and turns JSON into them. The
 * constructor stores the main config text and fills built-in defaults. parse() then overrides
 * those defaults from that text and ends by calling parseDnsConf(), which rebuilds a per-country
 * map from a stored DNS config or the built-in JSON. The getters choose between the general values
 * and the map entry for the selected country, and use the language setting to pick that entry's CN
 * or non-CN servers. Server lists come back as text with one ip line per address, and static
 * domains as "rr { ... }" blocks.
 */
package com.talsafen.sfly.data.config;

import android.text.TextUtils;

import com.talsafen.sfly.data.bean.DnsConfigBean;
import com.talsafen.sfly.utils.AppUtils;
import com.talsafen.sfly.utils.FileLogger;
import com.talsafen.sfly.utils.VpnPreferences;
import com.talsafen.sfly.vpn.LocalVpnService;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnsConfigParser extends ConfigParser {
    /**
     * Raw main config text given to the constructor. Only parse() reads it, and when it is null
     * parse() keeps every default.
     */
    private String configJson;

    /**
     * Fallback used by parseDnsConf() when no DNS config is stored. It has one entry per country
     * id, each with a dns section, dns_cn and dns_ncn server lists with ports, and an empty
     * domains array, so static domains resolve to empty text for these built-in countries. The
     * version field is not read here.
     */
    private String defaultDnsJson = "{\"domains\":[{\"id\":\"US\",\"name\":\"美国\",\"dns\":{\"ip\":[\"203.0.113.1\",\"203.0.113.2\"],\"port\":\"5379\"},\"dns_cn\":{\"ip\":[\"203.0.113.1\",\"203.0.113.2\"],\"port\":\"6371\"},\"dns_ncn\":{\"ip\":[\"203.0.113.3\",\"203.0.113.4\",\"203.0.113.5\",\"203.0.113.6\",\"203.0.113.7\"],\"port\":\"6371\"},\"domains\":[]},{\"id\":\"CN\",\"name\":\"中国\",\"dns\":{\"ip\":[\"203.0.113.1\",\"203.0.113.2\"],\"port\":\"5379\"},\"dns_cn\":{\"ip\":[\"203.0.113.1\",\"203.0.113.2\"],\"port\":\"6374\"},\"dns_ncn\":{\"ip\":[\"203.0.113.3\",\"203.0.113.4\",\"203.0.113.5\",\"203.0.113.6\",\"203.0.113.7\"],\"port\":\"6374\"},\"domains\":[]},{\"id\":\"HK\",\"name\":\"香港\",\"dns\":{\"ip\":[\"203.0.113.1\",\"203.0.113.2\"],\"port\":\"5379\"},\"dns_cn\":{\"ip\":[\"203.0.113.1\",\"203.0.113.2\"],\"port\":\"6370\"},\"dns_ncn\":{\"ip\":[\"203.0.113.3\",\"203.0.113.4\",\"203.0.113.5\",\"203.0.113.6\",\"203.0.113.7\"],\"port\":\"6370\"},\"domains\":[]},{\"id\":\"JP\",\"name\":\"日本\",\"dns\":{\"ip\":[\"203.0.113.1\",\"203.0.113.2\"],\"port\":\"5379\"},\"dns_cn\":{\"ip\":[\"203.0.113.1\",\"203.0.113.2\"],\"port\":\"6373\"},\"dns_ncn\":{\"ip\":[\"203.0.113.3\",\"203.0.113.4\",\"203.0.113.5\",\"203.0.113.6\",\"203.0.113.7\"],\"port\":\"6373\"},\"domains\":[]},{\"id\":\"KR\",\"name\":\"韩国\",\"dns\":{\"ip\":[\"203.0.113.1\",\"203.0.113.2\"],\"port\":\"5379\"},\"dns_cn\":{\"ip\":[\"203.0.113.1\",\"203.0.113.2\"],\"port\":\"6376\"},\"dns_ncn\":{\"ip\":[\"203.0.113.3\",\"203.0.113.4\",\"203.0.113.5\",\"203.0.113.6\",\"203.0.113.7\"],\"port\":\"6376\"},\"domains\":[]},{\"id\":\"IN\",\"name\":\"印度\",\"dns\":{\"ip\":[\"203.0.113.1\",\"203.0.113.2\"],\"port\":\"5379\"},\"dns_cn\":{\"ip\":[\"203.0.113.1\",\"203.0.113.2\"],\"port\":\"6375\"},\"dns_ncn\":{\"ip\":[\"203.0.113.3\",\"203.0.113.4\",\"203.0.113.5\",\"203.0.113.6\",\"203.0.113.7\"],\"port\":\"6375\"},\"domains\":[]},{\"id\":\"DE\",\"name\":\"德国\",\"dns\":{\"ip\":[\"203.0.113.1\",\"203.0.113.2\"],\"port\":\"5379\"},\"dns_cn\":{\"ip\":[\"203.0.113.1\",\"203.0.113.2\"],\"port\":\"6372\"},\"dns_ncn\":{\"ip\":[\"203.0.113.3\",\"203.0.113.4\",\"203.0.113.5\",\"203.0.113.6\",\"203.0.113.7\"],\"port\":\"6372\"},\"domains\":[]},{\"id\":\"TW\",\"name\":\"台湾\",\"dns\":{\"ip\":[\"203.0.113.1\",\"203.0.113.2\"],\"port\":\"5379\"},\"dns_cn\":{\"ip\":[\"203.0.113.1\",\"203.0.113.2\"],\"port\":\"6377\"},\"dns_ncn\":{\"ip\":[\"203.0.113.3\",\"203.0.113.4\",\"203.0.113.5\",\"203.0.113.6\",\"203.0.113.7\"],\"port\":\"6377\"},\"domains\":[]}],\"version\":8}";
    /**
     * Maps a country id to its parsed entry. Only parseDnsConf() fills it, and it clears the map
     * only when the source JSON has a domains array.
     */
    private HashMap<String, DnsConfigBean> dnsConfigMap = new HashMap<>();


    /**
     * Parses lazily: an empty map triggers parseDnsConf() first. If that still yields no entries,
     * every later call parses again and returns the empty map.
     */
    public HashMap<String, DnsConfigBean> getDnsConfigMap() {
        if(dnsConfigMap.size()==0){
            parseDnsConf();;
        }
        return dnsConfigMap;
    }




    /**
     * Private resolver list used when no country line is selected or the map has no entry for it.
     * parse() replaces it when privatedns has an ip array.
     */
    private String privateDnsConf;
    /**
     * Port paired with privateDnsConf. parse() sets it from privatedns.port, and it becomes an
     * empty string if that key is absent while privatedns exists.
     */
    private String privateDnsPort;
    private String localDnsNoCnIps;
    private String localDnsCnIps;
    /**
     * Route resolver text, set here and by the localdns route array. This class only returns it
     * through its getter.
     */
    private String localDnsRouteIps;
    /**
     * Route domain in two forms: routeDomain carries a leading dot, while routeDomainWithoutPrefix
     * holds the configured value as given.
     */
    private String routeDomain;
    private String routeDomainWithoutPrefix;

    /**
     * Static domain records for the automatic line, as rr blocks. It stays null until parse()
     * finds a static_domain object with a domains array, so getStaticDomainConf() can return null.
     */
    private String staticDomainConf;

    public DnsConfigParser(String configJson) {
        this.configJson = configJson;
        // Defaults must be in place before parse() runs, because parse() only overwrites the
        // values its JSON actually contains.
        initDefaults();
    }

    /**
     * Sets the values used when no config overrides them. adBlockList is static, so these entries
     * go into the single list shared by every instance, and each construction adds them again.
     */
    private void initDefaults() {
        privateDnsConf = " ip = 203.0.113.2;\n"
                + " ip = 203.0.113.1;\n";
        privateDnsPort = "5379";

        localDnsNoCnIps = "ip = 8.8.8.8;\nip = 8.8.4.4;\n";
        localDnsCnIps = "ip=114.114.114.114;\n"
                +"ip=223.5.5.5;\n";
        localDnsRouteIps = "ip=114.114.114.114;\n";

        adBlockList.add("ad.api.3g.youku.com");
        adBlockList.add("cupid.iqiyi.com");
        adBlockList.add("lives.l.qq.com");
        adBlockList.add("n.mark.letv.com");
        adBlockList.add("ad.api.3g.tudou.com");
        adBlockList.add("agn.aty.sohu.com");
        adBlockList.add("da.hunantv.com");
        adBlockList.add("ads.data.pplive.com");
        adBlockList.add("doubleclick.net");


        routeDomain = ".vpnroute.example";
        routeDomainWithoutPrefix = "vpnroute.example";
    }

    /**
     * Chooses the resolver list. It returns the general privateDnsConf when no country is
     * selected, the map is empty, or the map lacks that country. Otherwise it returns the
     * country's dnsCN when the language setting is "CN", and dnsNCN for any other value. This
     * method does not fill the map, so parse() or getDnsConfigMap() must have run first. Example:
     * country "JP" with a non-CN language returns JP's dns_ncn addresses as ip lines.
     */
    public String getPrivateDnsConf() {
        if(isAutoRoad()  ||  dnsConfigMap.size()==0){
            return privateDnsConf;
        }else{
            if(dnsConfigMap.get(VpnPreferences.getInstance().getSelectedLineCountry())==null){
                return privateDnsConf;
            }else{
                if(!"CN".equals(AppUtils.getLanSettings())) {
                    return dnsConfigMap.get(VpnPreferences.getInstance().getSelectedLineCountry()).dnsNCN;
                }else{
                    return dnsConfigMap.get(VpnPreferences.getInstance().getSelectedLineCountry()).dnsCN;
                }
            }
        }

    }


    /**
     * True when no line country is selected, meaning the value is null or empty text. All
     * country-specific lookups then fall back to the general values.
     */
    public static boolean isAutoRoad(){
        if(VpnPreferences.getInstance().getSelectedLineCountry()==null ||  VpnPreferences.getInstance().getSelectedLineCountry().equals("")){
            return true;
        }
        return false;
    }


    /**
     * Follows the same branches as getPrivateDnsConf() but returns portCN or portNCN. For
     * unchanged settings, the port therefore matches the server list chosen there. Each branch is
     * logged.
     */
    public String getPrivateDnsPortConf() {
        if(isAutoRoad() || dnsConfigMap.size()==0){
            FileLogger.logD("----mServerConfigParser.getPrivateDnsConf() NCN= SIZE = 0");
            return privateDnsPort;
        }else{
            if(dnsConfigMap.get(VpnPreferences.getInstance().getSelectedLineCountry())==null){
                FileLogger.logD("----mServerConfigParser.getPrivateDnsConf() NCN= NULL");
                return privateDnsPort;
            }else {
                if (!"CN".equals(AppUtils.getLanSettings())) {
                    FileLogger.logD("----mServerConfigParser.getPrivateDnsConf() NCN= " + dnsConfigMap.get(VpnPreferences.getInstance().getSelectedLineCountry()).portNCN + "  name = " + dnsConfigMap.get(VpnPreferences.getInstance().getSelectedLineCountry()).getName() + " id = " + dnsConfigMap.get(VpnPreferences.getInstance().getSelectedLineCountry()).id);
                    return dnsConfigMap.get(VpnPreferences.getInstance().getSelectedLineCountry()).portNCN;
                } else {
                    FileLogger.logD("----mServerConfigParser.getPrivateDnsConf() CN= " + dnsConfigMap.get(VpnPreferences.getInstance().getSelectedLineCountry()).portCN + "  name = " + dnsConfigMap.get(VpnPreferences.getInstance().getSelectedLineCountry()).getName() + " id = " + dnsConfigMap.get(VpnPreferences.getInstance().getSelectedLineCountry()).id);
                    return dnsConfigMap.get(VpnPreferences.getInstance().getSelectedLineCountry()).portCN;
                }
            }
        }
    }

    public String getLocalDnsNoCNIps() {
        return localDnsNoCnIps;
    }

    public String getLocalDnsCNIps() {
        return localDnsCnIps;
    }

    public String getLocalDnsRouteIps() {
        return localDnsRouteIps;
    }

    public String getRouteDomain() {
        return routeDomain;
    }

    public String getRouteDomainWithOutPrefix() {
        return routeDomainWithoutPrefix;
    }

    /**
     * Builds static domain records. Automatic mode returns the staticDomainConf built by parse().
     * Otherwise the country comes from LocalVpnService.mSelectedCountry rather than the preference
     * isAutoRoad() checks, and that entry's domains JSON is turned into rr blocks.
     */
    public String getStaticDomainConf() {
        String  tmpDomainConf = "";
        String selectedCountry = LocalVpnService.mSelectedCountry;
        if(isAutoRoad()){
            FileLogger.logV( "isAuto road");
            tmpDomainConf = staticDomainConf;
        }else{
            FileLogger.logV("isAuto not road");
            FileLogger.logV("isAuto road countryId = "+selectedCountry);
            // An empty country, or one with no map entry, skips the build and returns an empty
            // string.
            if(!TextUtils.isEmpty(selectedCountry) && dnsConfigMap.get(selectedCountry) != null){
                String domains = dnsConfigMap.get(selectedCountry).domains;
                FileLogger.logV("isAuto road domains = "+domains);
                JSONArray jsonArray = null;
                try {
                    // parseDnsConf() stored domains as the JSON text of the country's array, so it
                    // parses back into an array here.
                    jsonArray = new JSONArray(domains);
                    if(jsonArray != null)
                    {
                        int length = jsonArray.length();
                        for(int i = 0; i < length; i++)
                        {
                            JSONObject domain = (JSONObject) jsonArray.get(i);
                            if(domain != null)
                            {
                                String domainString = domain.optString("domain");
                                tmpDomainConf += "rr {\nname=" + domainString + ";\n";
                                tmpDomainConf += "reverse=on;\n";
                                tmpDomainConf += "ttl=1;\n";
                                JSONArray ipAddrs = domain.optJSONArray("ip");
                                if(ipAddrs != null)
                                {
                                    int addrLength = ipAddrs.length();
                                    for(int j = 0; j < addrLength; j++)
                                    {
                                        String ipAddr = (String)ipAddrs.get(j);
                                        tmpDomainConf += "a=" + ipAddr + ";\n";
                                    }
                                }
                                tmpDomainConf += "}\n";

                            }
                        }

                    }
                } catch (JSONException e) {
                    // On a JSON error, the text built up to that point is returned, so a bad entry
                    // truncates the result rather than emptying it.
                    e.printStackTrace();
                }
            }
        }
        return tmpDomainConf;
    }

    /**
     * The list is static, so all instances share it. Copy-on-write means readers iterate over a
     * snapshot while parse() clears and refills the list.
     */
    private static CopyOnWriteArrayList<String> adBlockList = new CopyOnWriteArrayList<String>();
    public CopyOnWriteArrayList<String> getAdBlockList() {
        return adBlockList;
    }

    /**
     * Applies configJson over the defaults, always rebuilds the country map, and returns null.
     * Fields change as they are read, so a JSON error partway through leaves earlier sections
     * applied and later ones at their previous values.
     */
    @Override
    public Object parse() {
        if (configJson != null) {
            try {
                JSONObject configObject = new JSONObject(configJson);
                if (configObject != null) {
                    JSONObject privateDnsConfig = configObject.optJSONObject("privatedns");
                    if (privateDnsConfig != null) {
                        JSONArray ipAddrs = privateDnsConfig.optJSONArray("ip");
                        if (ipAddrs != null) {
                            int length = ipAddrs.length();
                            // The list is emptied only once an ip array exists, so a missing array
                            // keeps the default, while an empty array leaves no servers.
                            privateDnsConf = "";
                            for (int i = 0; i < length; i++) {
                                String ipAddr = (String) ipAddrs.get(i);
                                privateDnsConf += "ip = " + ipAddr + ";\n";
                            }
                        }
                        privateDnsPort = privateDnsConfig.optString("port");
                    }

                    JSONObject localDnsConfig = configObject.optJSONObject("localdns");
                    // block_domains, route_domain and static_domain are top-level keys, but they
                    // are read only inside this branch, so they take effect only when a localdns
                    // object is present.
                    if (localDnsConfig != null) {
                        JSONArray noCNAddrs = localDnsConfig.optJSONArray("nocn");
                        if (noCNAddrs != null) {
                            int length = noCNAddrs.length();
                            localDnsNoCnIps = "";
                            for (int i = 0; i < length; i++) {
                                String ipAddr = (String) noCNAddrs.get(i);
                                localDnsNoCnIps += "ip = " + ipAddr + ";\n";
                            }
                        }

                        JSONArray cnAddrs = localDnsConfig.optJSONArray("cn");
                        if (cnAddrs != null) {
                            int length = cnAddrs.length();
                            localDnsCnIps = "";
                            for (int i = 0; i < length; i++) {
                                String ipAddr = (String) cnAddrs.get(i);
                                localDnsCnIps += "ip = " + ipAddr + ";\n";
                            }
                        }

                        JSONArray routeAddrs = localDnsConfig.optJSONArray("route");
                        if (routeAddrs != null) {
                            int length = routeAddrs.length();
                            localDnsRouteIps = "";
                            for (int i = 0; i < length; i++) {
                                String ipAddr = (String) routeAddrs.get(i);
                                localDnsRouteIps += "ip = " + ipAddr + ";\n";
                            }
                        }

                        // A present block_domains array replaces the whole list, built-in entries
                        // included. An absent one keeps the list as it was.
                        JSONArray blockAddrs = configObject.optJSONArray("block_domains");
                        if (blockAddrs != null) {
                            adBlockList.clear();
                            int length = blockAddrs.length();
                            for (int i = 0; i < length; i++) {
                                String ipAddr = (String) blockAddrs.get(i);
                                adBlockList.add(ipAddr);
                            }
                        }

                        // optString yields an empty string for a missing key, which replaces the
                        // default and gets no dot. Example: "vpn.example" becomes ".vpn.example"
                        // here, while routeDomainWithoutPrefix stays "vpn.example".
                        routeDomain = configObject.optString("route_domain");
                        if (!TextUtils.isEmpty(routeDomain) && !routeDomain.startsWith(".")) {
                            routeDomain = "." + routeDomain;
                        }
                        routeDomainWithoutPrefix = configObject.optString("route_domain");

                        JSONObject staticDomainConfig = configObject.optJSONObject("static_domain");
                        if(staticDomainConfig != null)
                        {
                            // The "open" flag, false when absent, is passed unchanged to
                            // setCloseDnsRoute.
                            boolean closeDnsRoute = staticDomainConfig.optBoolean("open");
                            VpnPreferences.getInstance().setCloseDnsRoute(closeDnsRoute);
                            JSONArray domains = staticDomainConfig.optJSONArray("domains");
                            if(domains != null)
                            {
                                // Uses the same rr block format as getStaticDomainConf(). This
                                // copy serves the automatic line.
                                staticDomainConf = "";
                                int length = domains.length();
                                for(int i = 0; i < length; i++)
                                {
                                    JSONObject domain = (JSONObject) domains.get(i);
                                    if(domain != null)
                                    {
                                        String domainString = domain.optString("domain");
                                        staticDomainConf += "rr {\nname=" + domainString + ";\n";
                                        staticDomainConf += "reverse=on;\n";
                                        staticDomainConf += "ttl=1;\n";
                                        JSONArray ipAddrs = domain.optJSONArray("ip");
                                        if(ipAddrs != null)
                                        {
                                            int addrLength = ipAddrs.length();
                                            for(int j = 0; j < addrLength; j++)
                                            {
                                                String ipAddr = (String)ipAddrs.get(j);
                                                staticDomainConf += "a=" + ipAddr + ";\n";
                                            }
                                        }
                                        staticDomainConf += "}\n";

                                    }
                                }

                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs even when configJson is null or failed to parse, so the map reflects the stored DNS
        // config after every parse() call.
        parseDnsConf();

        return null;
    }

    /**
     * Rebuilds dnsConfigMap from the stored DNS config, or from defaultDnsJson when none is
     * stored.
     */
    public void parseDnsConf() {
        try {
            String dnsConfig = VpnPreferences.getInstance().getDnsConfig();
            if(TextUtils.isEmpty(dnsConfig)) dnsConfig = defaultDnsJson;

            JSONObject jsonObject = new JSONObject(dnsConfig);
            if (jsonObject != null) {


                JSONArray jsonArray;

                    jsonArray = jsonObject.optJSONArray("domains");
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    // Clearing happens only once a domains array is found, so input without one
                    // keeps the previous map. A JSON error inside the loop leaves the entries
                    // added before it.
                    dnsConfigMap.clear();
                    for (int i = 0; i < len;i++) {
                        JSONObject countryConfig = (JSONObject) jsonArray.get(i);
                        // An entry lacking any of its sections is left out, so that country keeps
                        // the built-in servers.
                        if (countryConfig != null && countryConfig.optJSONArray("domains") != null
                                && countryConfig.optJSONObject("dns") != null
                                && countryConfig.optJSONObject("dns_cn") != null
                                && countryConfig.optJSONObject("dns_ncn") != null) {
                            // id is the map key, so a later entry with the same id replaces an
                            // earlier one. name is only logged here.
                            String id = countryConfig.optString("id");
                            String name = countryConfig.optString("name");

                            // domains and dns are kept as JSON text, and getStaticDomainConf()
                            // parses domains again.
                            String domains = countryConfig.optJSONArray("domains").toString();
                            String dns = countryConfig.optJSONObject("dns").toString();

                            JSONObject dns_cn = countryConfig.optJSONObject("dns_cn");
                            String portCN = dns_cn.optString("port");

                            JSONObject dns_ncn = countryConfig.optJSONObject("dns_ncn");
                            String portNCN = dns_ncn.optString("port");

                            JSONArray ipAddrsCN = dns_cn.optJSONArray("ip");
                            String dnsCN = "";
                            for(int k=0;k<ipAddrsCN.length();k++){
                                String ipAddr = (String) ipAddrsCN.get(k);
                                dnsCN += "ip = " + ipAddr + ";\n";
                            }

                            JSONArray ipAddrsNCN = dns_ncn.optJSONArray("ip");
                            String dnsNCN = "";
                            for(int k=0;k<ipAddrsNCN.length();k++){
                                String ipAddr = (String) ipAddrsNCN.get(k);
                                dnsNCN += "ip = " + ipAddr + ";\n";
                            }

                            FileLogger.logD("mServerConfigParser.getPrivateDnsConf() = " +portCN + " name  = "+name);
                            DnsConfigBean bean = new DnsConfigBean();
                            bean.id = id;
                            bean.domains = domains;
                            bean.dns = dns;
                            bean.dnsCN = dnsCN;
                            bean.dnsNCN = dnsNCN;
                            bean.portCN = portCN;
                            bean.portNCN = portNCN;


                            dnsConfigMap.put(id,bean);
                        }
                    }
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
