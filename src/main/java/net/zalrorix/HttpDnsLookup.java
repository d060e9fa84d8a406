/*
 * Resolves host names for OkHttp from a lazily created singleton. lookup asks HttpDnsService for
 * address strings, converts each to InetAddress objects and reports the outcome with its duration
 * through DataReportUtils, where the fourth report argument is 1 on success and 2 on an empty
 * answer or a conversion failure. Whenever no address list is returned, resolution goes to
 * Dns.SYSTEM.
 */
package net.zalrorix;

import app.util.DataReportUtils;
import app.util.Logger;

import androidx.annotation.NonNull;

import com.vivo.httpdns.HttpDnsService;
import com.vivo.ic.BaseLib;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

/**
 * 先用 HttpDns 解析，解析失败或结果为空时回退到系统 DNS
 */
public class HttpDnsLookup implements Dns {
    private static final Dns systemDns = Dns.SYSTEM;

    private HttpDnsLookup() { }

    public static HttpDnsLookup getInstance() {
        return Holder.get();
    }

    @Override
    @NonNull
    public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
        long startTestTime = System.currentTimeMillis();
        // A null or empty array counts as an HttpDns miss and goes straight to the system
        // resolver.
        String[] addrList = HttpDnsService.getIpsByHostSync(hostname);
        StringBuffer str = new StringBuffer();
        if (addrList != null && addrList.length > 0) {
            try {
                List<InetAddress> hostList = new ArrayList<>();
                for (String s : addrList) {
                    // One entry that cannot be converted throws UnknownHostException, which
                    // discards every address gathered so far and falls back to system DNS.
                    InetAddress[] addrs = InetAddress.getAllByName(s);
                    hostList.addAll(Arrays.asList(addrs));
                }

                long duration = System.currentTimeMillis() - startTestTime;
                // The addresses are joined with a pipe for the report; for example, entries a and
                // b become a|b.
                for (int i = 0; i < addrList.length; i++) {
                    str.append(addrList[i]);
                    if (i != addrList.length - 1) {
                        str.append("|");
                    }
                }
                DataReportUtils.reportHttpResult(hostname, "2", "", "1", str.toString(), duration, BaseLib.getContext());
                // The success report is sent before this check, and only a non-empty list is
                // returned.
                if (!hostList.isEmpty()) {
                    return hostList;
                }
            } catch (UnknownHostException e) {
                long duration = System.currentTimeMillis() - startTestTime;
                // str is filled only after the conversion loop, so this failure report carries an
                // empty address string.
                DataReportUtils.reportHttpResult(hostname, "2", e.getMessage(), "2", str.toString(), duration, BaseLib.getContext());
            }
        } else {
            long duration = System.currentTimeMillis() - startTestTime;
            DataReportUtils.reportHttpResult(hostname, "2", "http dns origin result is empty", "2", "", duration, BaseLib.getContext());
        }
        Logger.info("VHttpDns", "local hostname = " + hostname + "local dns parse");
        // An UnknownHostException from the system resolver propagates to OkHttp unchanged.
        return systemDns.lookup(hostname);
    }

    private static final class Holder {
        private static final HttpDnsLookup instance = new HttpDnsLookup();

        static HttpDnsLookup get() {
            return instance;
        }
    }
}
