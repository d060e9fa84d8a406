/*
 * Drives a whole-app run under Robolectric and prints what comes out instead of asserting. run
 * reads the ledger, day, login and consent switches from system properties and starts the wallet,
 * DNS and analytics servers. startHosts then wires the app to those servers through manifest
 * meta-data, settings, the base URL and the tracker config, and binds the two services. Next, run
 * creates the widgets, hosts the 2x1 one in a launcher view and sends the update broadcasts, and
 * awaitFetches settles both threads until every component type has had its fetch answered. The
 * views are turned into text and PNGs, and the recorded wallet requests, analytics uploads and
 * launcher commands are counted and printed.
 */
package com.vivo.wallet.appwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.resource.ids.DimenIds;
import app.resource.ids.LayoutIds;

import com.evmerel.account.base.AccountHost;
import com.evmerel.launcher2.LauncherAppWidgetHostView;
import com.vivo.analytics.VivoTracker;
import com.vivo.analytics.config.Config;
import com.vivo.httpdns.HttpDnsService;
import com.vivo.wallet.appwidget.component.BookKeepWidget;
import com.vivo.wallet.appwidget.component.DayHistogramWidget;
import com.vivo.wallet.appwidget.component.MonthHistogramWidget;
import com.vivo.wallet.appwidget.component.WidgetDayTwoByTwo;
import com.vivo.wallet.appwidget.component.WidgetMonthTwoByTwo;

import hosts.HttpDnsServer;
import hosts.WalletServer;

import nativestub.SecKeyLibrary;

import net.obverel.ServerConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import res.ViewIds;
import server.analytics.CollectionServer;

/**
 * The start example: plays the launcher and the programs around the app, which Robolectric boots from its manifest
 * (WalletWidgetApp.onCreate runs as on a phone). It starts the stand-in servers on loopback, points the app at them
 * through its settings, adds one widget of each provider, lets them fetch and draw, and prints what they show and
 * what the servers and the launcher received. Not part of the normal test run:
 * <pre>
 * mvn -q test -Dtest=LauncherHost [-Dledger=PATH] [-Dtoday=YYYY-MM-DD] [-DloggedOut=true] [-DnoConsent=true]
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherHost {
    private static final String WALLET_HOST = "wallet.example";
    /**
     * Default ledger path, relative to the working directory, used when no -Dledger is given.
     */
    private static final String SAMPLE_LEDGER = "stubs/hosts/sample-ledger.csv";
    /**
     * Fixed day paired with the sample ledger. With a custom ledger and no -Dtoday, the day is
     * null instead.
     */
    private static final String SAMPLE_DAY = "2026-12-14";

    /**
     * Decrypted form parameters of every wallet request, appended by the cipher callback in run
     * and tallied by parameter set after the fetches.
     */
    private final List<Map<String, String>> asked = Collections.synchronizedList(new ArrayList<>());
    /** The services the system keeps alive while they are bound. */
    private static final List<Service> SERVICES = new ArrayList<>();

    /**
     * A single test so that Robolectric boots the application from the manifest. It checks
     * nothing, so it passes whenever no exception escapes.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String ledgerArg = System.getProperty("ledger");
        Path ledger = Paths.get(ledgerArg != null ? ledgerArg : SAMPLE_LEDGER);
        // A custom ledger without -Dtoday leaves today null, so the server gets no fixed date and
        // the header line prints the real current date.
        String today = System.getProperty("today", ledgerArg != null ? null : SAMPLE_DAY);
        // Boolean.getBoolean reads a system property, so a missing -DloggedOut means logged in and
        // a missing -DnoConsent means consent given.
        boolean loggedIn = !Boolean.getBoolean("loggedOut");
        boolean consent = !Boolean.getBoolean("noConsent");

        CollectionServer collector = new CollectionServer();
        // Each upload is answered "success, refresh config", so the first one has the SDK ask for this config.
        collector.setAnswer(3);
        collector.setConfig("{\"confVer\":\"2\",\"delay\":5}");
        // try-with-resources closes the wallet and DNS servers. The collector is outside it and is
        // stopped in finally instead.
        try (WalletServer wallet = new WalletServer(ledger);
             HttpDnsServer dns = new HttpDnsServer(Collections.singletonMap(WALLET_HOST,
                     Collections.singletonList("127.0.0.1")))) {
            wallet.setToday(today != null ? LocalDate.parse(today) : null);
            // The first function decrypts the jvq_param field into the parameters the server acts
            // on and records them in asked; the second encrypts each response body. Checked
            // exceptions are rethrown unchecked because the lambdas cannot throw them.
            wallet.setCipher(fields -> {
                try {
                    Map<String, String> params = SecKeyLibrary.readParams(fields.get("jvq_param"));
                    asked.add(params);
                    return params;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, body -> {
                try {
                    return SecKeyLibrary.writeResponse(body);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // Account, consent, server addresses and service binds are all set up here, before any
            // widget exists.
            startHosts(app, wallet, dns, collector, loggedIn, consent);
            System.out.println("ledger " + ledger + ", figures as of " + (today != null ? today : LocalDate.now())
                    + ", account " + (loggedIn ? "logged in" : "logged out") + ", consent " + (consent ? "given" : "not given"));

            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            // BookKeepWidget gets the widget layout and the four RemoteViews providers get the
            // prompt layout. The order of providers is also the order of ids and of the picture
            // sizes below.
            int bookKeep = widgets.createWidget(BookKeepWidget.class, res.LayoutIds.widgetLayout);
            List<Class<? extends AppWidgetProvider>> providers = List.of(WidgetDayTwoByTwo.class,
                    WidgetMonthTwoByTwo.class, DayHistogramWidget.class, MonthHistogramWidget.class);
            int[] ids = new int[providers.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = widgets.createWidget(providers.get(i), LayoutIds.promptLayout);
            }
            // Applies the provider's last RemoteViews in a LauncherAppWidgetHostView set as an
            // activity's content, so the 2x1 view runs as in the launcher and records its
            // commands.
            LauncherAppWidgetHostView host = WidgetHost.host(app, bookKeep);
            // a touch on the 2x1 widget's default page, shown until its data comes
            WidgetHost.settle();
            // Dispatched before any data arrives, while the default page is still shown; the
            // command it produces is printed in the launcher section.
            host.findViewById(DimenIds.defaultPageViewId).dispatchTouchEvent(
                    MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            // the system's update broadcasts, as when the launcher adds the widgets
            app.sendBroadcast(updateIntent(app, BookKeepWidget.class, bookKeep));
            for (int i = 0; i < ids.length; i++) {
                app.sendBroadcast(updateIntent(app, providers.get(i), ids[i]));
            }
            // Returns once fetch-success broadcasts for types 0 to 4 have been seen, or after 300
            // rounds; on timeout it prints a note instead of failing.
            awaitFetches(app);

            // Pictures go under target/ relative to the working directory. The result of mkdirs is
            // ignored, so a failure only shows up in draw's catch.
            File pictures = new File("target/launcher");
            pictures.mkdirs();
            System.out.println("\n== Widgets");
            // The host view's first child is the layout built from the RemoteViews.
            View root = host.getChildAt(0);
            System.out.println("BookKeepWidget (2x1): " + describeBookKeep(root));
            draw(root, 220, 100, new File(pictures, "BookKeepWidget.png"));
            for (int i = 0; i < ids.length; i++) {
                View view = widgets.getViewFor(ids[i]);
                String name = providers.get(i).getSimpleName();
                System.out.println(name + ": " + describe(view));
                // Indexes 0 and 1 are the 2x2 widgets, drawn 220dp wide; the histograms at 2 and 3
                // are drawn 460dp wide.
                draw(view, i < 2 ? 220 : 460, 220, new File(pictures, name + ".png"));
            }
            System.out.println("(pictures in " + pictures + ")");

            System.out.println("\n== Wallet server received (decrypted form fields, times asked)");
            // LinkedHashMap keeps the order in which requests were first seen, while merge counts
            // repeats. Copying each map into a TreeMap sorts its keys, so equal parameters in any
            // order count as one request; two identical fetches print as "2x {...}".
            Map<String, Integer> requests = new LinkedHashMap<>();
            for (Map<String, String> params : asked) {
                requests.merge(new TreeMap<>(params).toString(), 1, Integer::sum);
            }
            requests.forEach((params, times) -> System.out.println(times + "x " + params));
            System.out.println("\n== Analytics server received (events, times)");
            Map<String, Integer> events = new LinkedHashMap<>();
            for (CollectionServer.Upload upload : collector.uploads()) {
                JSONArray uploaded = upload.body.getJSONArray("events");
                for (int i = 0; i < uploaded.length(); i++) {
                    JSONObject params = uploaded.getJSONObject(i).optJSONObject("params");
                    if (params != null) {
                        // The time parameter differs between otherwise equal events, so it is
                        // dropped to let them merge into one count.
                        params.remove("time");
                    }
                    // The key is upload path, event id and the remaining params. A missing
                    // event_id becomes an empty string through optString, and absent params print
                    // as null.
                    events.merge(upload.path + " " + uploaded.getJSONObject(i).optString("event_id") + " " + params,
                            1, Integer::sum);
                }
            }
            events.forEach((event, times) -> System.out.println(times + "x " + event));
            System.out.println("\n== Analytics config requests");
            for (CollectionServer.Upload request : collector.configRequests()) {
                System.out.println(request.path + "?" + request.query + " " + request.body);
            }
            System.out.println("\n== Launcher received (commands to the 2x1 widget's host view)");
            // Each entry is an integer command code paired with its bundle of extras, in the order
            // the host view recorded them.
            for (Pair<Integer, Bundle> command : host.getCommands()) {
                System.out.println(command.first + " " + command.second);
            }
        } finally {
            // Stops the analytics collector in every case, including when a server fails to start.
            collector.stop();
        }
    }

    /** The programs around the app: account app, the wallet's consent, the servers, and the system's binds. */
    private static void startHosts(Application app, WalletServer wallet, HttpDnsServer dns, CollectionServer collector,
                                   boolean loggedIn, boolean consent) throws Exception {
        // The account app is installed either way; only logIn depends on the switch.
        AccountHost.installAccountApp(app);
        if (loggedIn) {
            AccountHost.logIn(app, "open-1", "uuid-1", "token-1");
        }
        // Consent.query returns this value as its single isVerified row. It is set before the
        // provider is created under the wallet's authority.
        WidgetHost.verified = consent ? "1" : "0";
        Robolectric.buildContentProvider(WidgetHost.Consent.class).create("com.vivo.wallet.bookkeep.provider");

        // getInternalMutablePackageInfo gives the package info the app itself reads, so meta-data
        // put here is seen when the app looks up its own manifest meta-data.
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        // Points the app's DNS lookups at the local DNS server through the manifest meta-data.
        info.metaData.putString("com.vivo.httpdns.ServerIps", dns.address());
        Settings.System.putString(app.getContentResolver(), "com.vivo.analytics_cfg_key", collector.host());
        // The base URL keeps the server's port but uses the host name, so each wallet request must
        // be resolved through HTTP DNS to reach loopback.
        ServerConfig.setBaseUrl(wallet.baseUrl().replace("127.0.0.1", WALLET_HOST));
        // Each of the four upload kinds goes to the collector on its own path, so uploads can be
        // told apart by path in the printout.
        VivoTracker.setConfig(new Config.Builder()
                .setSingleImdUrl(collector.url("/client/upload/reportSingleImd"))
                .setSingleDelayUrl(collector.url("/client/upload/reportSingleDelay"))
                .setTraceImdUrl(collector.url("/client/upload/reportTraceImd"))
                .setTraceDelayUrl(collector.url("/client/upload/reportTraceDelay")).build());
        // Polls up to 200 times, 50 ms apart (about 10 s), until the DNS service resolves the
        // wallet host. If it never does, the run carries on anyway.
        for (int i = 0; i < 200 && HttpDnsService.getIpsByHostSync(WALLET_HOST) == null; i++) {
            Thread.sleep(50);
        }

        // Both services are bound before any widget exists, so a bindService call from the widgets
        // finds them.
        bind(app, "com.vivo.wallet.appwidget.action.BOOK_KEEP_DATA_SERVICE", BookKeepDataService.class);
        bind(app, "com.vivo.wallet.appwidget.action.BOOK_KEEP_WIDGET_SERVICE", BookKeepWidgetService.class);
    }

    /**
     * Creates the real service and registers its binder for the intent (action plus this package),
     * so Robolectric hands the binder out on bindService. SERVICES keeps every instance reachable
     * for the whole run.
     */
    private static void bind(Application app, String action, Class<? extends Service> serviceClass) {
        Service service = Robolectric.buildService(serviceClass).create().get();
        SERVICES.add(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(app.getPackageName()),
                new ComponentName(app, serviceClass), service.onBind(null));
    }

    /**
     * Builds the intent the system sends for an update: an explicit provider component and a
     * one-element id array.
     */
    private static Intent updateIntent(Application app, Class<?> provider, int id) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
    }

    /** Runs the main thread and the widget's worker thread until every widget type has had its fetch answered. */
    private static void awaitFetches(Application app) throws InterruptedException {
        // Up to 300 rounds, each a settle plus a 50 ms sleep. getBroadcastIntents lists every
        // broadcast sent so far, so answered is rebuilt each round and needs each type only once.
        for (int round = 0; round < 300; round++) {
            WidgetHost.settle();
            List<String> answered = new ArrayList<>();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("com.vivo.wallet.action.BOOK_KEEP_WIDGET_DATA_FETCH_SUCCESS".equals(intent.getAction())) {
                    answered.add(intent.getStringExtra("component_type"));
                }
            }
            // The five component_type values of the five widgets. One more settle lets the views
            // handle the last answer.
            if (answered.containsAll(List.of("0", "1", "2", "3", "4"))) {
                WidgetHost.settle();
                return;
            }
            Thread.sleep(50);
        }
        System.out.println("(not every widget's fetch was answered in time)");
    }

    private static String describeBookKeep(View root) {
        // While the default page is visible, only its texts are described; otherwise each page the
        // pager holds adds its title and price.
        if (root.findViewById(DimenIds.defaultPageViewId).getVisibility() == View.VISIBLE) {
            return "default page: " + texts(root.findViewById(DimenIds.defaultPageViewId));
        }
        ViewPager pager = root.findViewById(DimenIds.viewPagerId);
        // The count comes from the adapter, but only pages the pager has as children are listed,
        // so the count can exceed the bracketed entries.
        StringBuilder out = new StringBuilder(pager.getAdapter().getCount() + " pages:");
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            out.append(" [").append(((TextView) page.findViewById(DimenIds.bookKeepTitle)).getText()).append(' ')
                    .append(((TextView) page.findViewById(DimenIds.bookKeepPrice)).getText()).append(']');
        }
        return out.toString();
    }

    /**
     * Texts come first. Then, if the bar container exists and is visible, one label=expense/income
     * entry is added per bar, each progress out of 100; widgets without bars get null from
     * findViewById and are skipped.
     */
    private static String describe(View view) {
        StringBuilder out = new StringBuilder(texts(view));
        ViewGroup bars = view.findViewById(DimenIds.barChartButton);
        if (bars != null && bars.getVisibility() == View.VISIBLE) {
            out.append("; bars (expense/income of 100):");
            for (int i = 0; i < bars.getChildCount(); i++) {
                View bar = bars.getChildAt(i);
                out.append(' ').append(((TextView) bar.findViewById(ViewIds.barLabel)).getText()).append('=')
                        .append(((ProgressBar) bar.findViewById(ViewIds.expenseBar)).getProgress()).append('/')
                        .append(((ProgressBar) bar.findViewById(ViewIds.incomeBar)).getProgress());
            }
        }
        return out.toString();
    }

    /** The visible texts of a view tree, outside the bars. */
    private static String texts(View view) {
        // Hidden subtrees and the bar container are skipped, so bar labels appear only in
        // describe's bar list.
        if (view.getVisibility() != View.VISIBLE || view.getId() == DimenIds.barChartButton) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are left out; others are quoted and followed by a space, for example
            // "Today" with a trailing blank.
            return text.length() > 0 ? "\"" + text + "\" " : "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** A PNG of the widget at its launcher size in dp. */
    private static void draw(View view, int widthDp, int heightDp, File file) {
        // Converts dp to pixels: at density 2.0, 220x100 dp becomes 440x200 px, and the cast
        // truncates any fraction.
        float density = view.getResources().getDisplayMetrics().density;
        int width = (int) (widthDp * density);
        int height = (int) (heightDp * density);
        // EXACTLY specs force the view to the launcher cell size, and measure and layout must run
        // before draw.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A dark gray backdrop makes the widget's transparent parts visible in the picture.
        canvas.drawColor(Color.DKGRAY);
        view.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // A failure to write the file is printed and the run goes on.
            System.out.println("(no picture of " + file.getName() + ": " + e + ")");
        }
    }
}
