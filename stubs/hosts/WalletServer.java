package hosts;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the wallet API server, on 127.0.0.1 and a free port, computing the book-keeping
 * figures from a ledger file that it reads again for each request. Ledger: one entry a line,
 * {@code date,kind,amount,note} with an ISO date, kind {@code income} or {@code expense} and a
 * positive decimal amount; blank lines, lines starting with '#' and a "date,..." header are
 * skipped.
 * <p>
 * It answers form POSTs with the envelope {@code {"code":"0","msg":...,"data":...}}:
 * <ul>
 * <li>{@link #QUERY_PATH}: the 2x1 widget's pages {@code [{title, expenditure}]}, today's and this
 * month's expense;</li>
 * <li>{@link #QUERY_PATH}{@code /v2} with componentType "1"-"4":
 * {@code {headline:{incomeTotal,outTotal}, detailList:[{time,incomeAmount,outAmount}]}}, for types
 * "1" and "3" today's totals and the last 7 days ("yyyy-MM-dd"), for "2" and "4" this month's
 * totals and the last 6 months ("yyyy-MM"), oldest first.</li>
 * </ul>
 * The form fields pass through a field decoder and the answer through a body encoder before they
 * go out (both identity until {@link #setCipher} sets the app's key cipher); {@link #answerError}
 * makes it answer an error code instead.
 */
public final class WalletServer implements Closeable {

    public static final String QUERY_PATH = "/tally/notebill/atomic/components/query";

    private static final int DAYS = 7;
    private static final int MONTHS = 6;

    private final Path ledger;
    private final HttpServer server;
    private volatile Function<Map<String, String>, Map<String, String>> fieldDecoder = Function.identity();
    private volatile UnaryOperator<String> bodyEncoder = UnaryOperator.identity();
    private volatile String errorCode;
    private volatile LocalDate today;

    public WalletServer(Path ledger) throws IOException {
        this.ledger = ledger;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(QUERY_PATH, this::handle);
        server.createContext(QUERY_PATH + "/v2", this::handle);
        server.start();
    }

    /** "http://127.0.0.1:port", the base URL for the app's ServerConfig. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The cipher step: fieldDecoder turns the posted fields into the plain ones, bodyEncoder the JSON answer into the sent body. */
    public void setCipher(Function<Map<String, String>, Map<String, String>> fieldDecoder, UnaryOperator<String> bodyEncoder) {
        this.fieldDecoder = fieldDecoder;
        this.bodyEncoder = bodyEncoder;
    }

    /** The day the figures are computed for; null (the default) is the current date. */
    public void setToday(LocalDate today) {
        this.today = today;
    }

    /** Answers every request with this code and no data; null returns to the computed answers. */
    public void answerError(String code) {
        this.errorCode = code;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            HttpDnsServer.answer(exchange, 405, "{}");
            return;
        }
        String form;
        try (InputStream in = exchange.getRequestBody()) {
            form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = fieldDecoder.apply(HttpDnsServer.decodeForm(form));
        Map<String, Object> envelope = new LinkedHashMap<>();
        if (errorCode != null) {
            envelope.put("code", errorCode);
            envelope.put("msg", "error " + errorCode);
        } else {
            Object data;
            if (exchange.getRequestURI().getPath().endsWith("/v2")) {
                data = widgetData(params.getOrDefault("componentType", ""), readLedger(), today());
                if (data == null) {
                    HttpDnsServer.answer(exchange, 400, "{}");
                    return;
                }
            } else {
                data = pages(readLedger(), today());
            }
            envelope.put("code", "0");
            envelope.put("msg", "success");
            envelope.put("data", data);
        }
        HttpDnsServer.answer(exchange, 200, bodyEncoder.apply(new Gson().toJson(envelope)));
    }

    private static final class Entry {
        final LocalDate date;
        final boolean income;
        final BigDecimal amount;

        Entry(String line) {
            String[] fields = line.split(",", 4);
            date = LocalDate.parse(fields[0].trim());
            String kind = fields[1].trim();
            if (!kind.equals("income") && !kind.equals("expense")) {
                throw new IllegalArgumentException("kind must be income or expense: " + line);
            }
            income = kind.equals("income");
            amount = new BigDecimal(fields[2].trim());
        }
    }

    private List<Entry> readLedger() throws IOException {
        List<Entry> entries = new ArrayList<>();
        for (String line : Files.readAllLines(ledger, StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#") && !trimmed.startsWith("date,")) {
                entries.add(new Entry(trimmed));
            }
        }
        return entries;
    }

    private static BigDecimal sum(List<Entry> entries, boolean income, Predicate<LocalDate> when) {
        BigDecimal total = BigDecimal.ZERO;
        for (Entry entry : entries) {
            if (entry.income == income && when.test(entry.date)) {
                total = total.add(entry.amount);
            }
        }
        return total.setScale(2, RoundingMode.HALF_UP);
    }

    private LocalDate today() {
        return today != null ? today : LocalDate.now();
    }

    private static List<Map<String, Object>> pages(List<Entry> entries, LocalDate today) {
        YearMonth month = YearMonth.from(today);
        return Arrays.asList(
                page("今日支出", sum(entries, false, today::equals)),
                page("本月支出", sum(entries, false, d -> YearMonth.from(d).equals(month))));
    }

    private static Map<String, Object> page(String title, BigDecimal expenditure) {
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("title", title);
        page.put("expenditure", expenditure.toPlainString());
        return page;
    }

    /** Null for a type other than "1"-"4". */
    private static Map<String, Object> widgetData(String type, List<Entry> entries, LocalDate today) {
        boolean byDay = type.equals("1") || type.equals("3");
        if (!byDay && !type.equals("2") && !type.equals("4")) {
            return null;
        }
        List<Map<String, Object>> detailList = new ArrayList<>();
        for (int i = (byDay ? DAYS : MONTHS) - 1; i >= 0; i--) {
            Predicate<LocalDate> when;
            String time;
            if (byDay) {
                LocalDate day = today.minusDays(i);
                when = day::equals;
                time = day.toString();
            } else {
                YearMonth month = YearMonth.from(today).minusMonths(i);
                when = d -> YearMonth.from(d).equals(month);
                time = month.toString();
            }
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("time", time);
            detail.put("incomeAmount", sum(entries, true, when));
            detail.put("outAmount", sum(entries, false, when));
            detailList.add(detail);
        }
        // The headline is the newest period: today, or this month.
        Map<String, Object> last = detailList.get(detailList.size() - 1);
        Map<String, Object> headline = new LinkedHashMap<>();
        headline.put("incomeTotal", ((BigDecimal) last.get("incomeAmount")).toPlainString());
        headline.put("outTotal", ((BigDecimal) last.get("outAmount")).toPlainString());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("headline", headline);
        data.put("detailList", detailList);
        return data;
    }
}
