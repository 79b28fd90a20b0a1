/*
 * Keeps a static registry of license holders, one per configuration directory plus two fixed
 * entries for a local account and a referrer account, each owning named license accounts. Public
 * static entry points create or fetch an instance through get, then ask its accounts to load
 * licenses from a server or file. getAll and getExpirationDate walk every instance and account,
 * merging per-API expiry dates by keeping the latest one. A JSON file per directory keeps the uid,
 * active flag, user token and user id between runs, while throttling timestamps and the used-API
 * map are static and shared by every instance.
 */
package br.com.dorrenex.api.utils.v3;

import br.com.dorrenex.api.utils.DateUtils;
import br.com.dorrenex.api.utils.JsonUtils;
import br.com.dorrenex.api.utils.StrUtils;
import br.com.dorrenex.api.utils.http.HttpRequest;
import br.com.dorrenex.api.utils.v3.sec.Hardware;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

@SuppressWarnings("WeakerAccess")
class ServerLicense {
    /**
     * Relative path that sendPayload appends to each host base when logging in.
     */
    private static final String AUTH_URL = "api/v1/auth";
    /**
     * Registry keyed by configuration directory or by the LOCAL and REFERER keys; as a TreeMap it
     * is iterated in key order by getAll, refreshAll and getExpirationDate.
     */
    private static final Map<String, ServerLicense> _instances = new TreeMap<>();

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_LOCAL = false || DEBUG;
    /**
     * Joined to configDir in the constructor to locate the persisted uid and token file.
     */
    private static final String DATA_JSON = "l2maker-api-local.json";

    /**
     * Sent in the login payload and reported by getAll, together with the date below.
     */
    private static final String CLIENT_VERSION = "3.0.0";
    private static final String COMPILACAO_DATA = "2025-12-18";

    /**
     * Set when a new API version is recorded; it lets getAll force a server refresh once more than
     * 15 minutes have passed since the last full update.
     */
    private static boolean usedApisVersionsOutdated = false;
    /**
     * Hardware serial sent with the login payload; "-" when the lookup throws, and fixed strings
     * for the two in-memory instances.
     */
    private final String hw_serial;
    private String uid;
    private String configDir;
    /**
     * License accounts of this instance keyed by account code; init may replace a non-server
     * account under the same code.
     */
    private Map<String, LicAccount> accounts = new TreeMap<>();
    private String userToken;
    private boolean active;
    private File fJson;
    private String userId;
    private static final String LOCAL = "_LOCAL";
    private static final String REFERER = "_REFERER";
    static {
        final ServerLicense lic = get(LOCAL);
        lic.addAccount(LOCAL, new LocalAccount());
        _instances.put(LOCAL, lic);
    }
    private static final Map<String, String> usedApisVersions = new TreeMap<>();
    /**
     * Both throttling timestamps start near zero, so the first elapsed-time checks in getAll and
     * getExpirationDate exceed their windows at once.
     */
    private static long _lastUpdateAllMS = 11;
    private static long _lastUpdateMS = 10;
    /**
     * Background refresh thread, replaced by checkSyncThread only when absent or dead.
     */
    private static Thread _tSync;
    /**
     * Last normalized referrer; setReferrer compares against it to skip rebuilding an unchanged
     * referrer account.
     */
    private static String referer = null;

    /**
     * Builds a status report of every account: per-account maps in a list and keyed by code,
     * merged licenses, latest generation and expiry dates, and a summary such as "2 CONTAS".
     */
    public static Map<String, Object> getAll(final String filtro, boolean forceUpdate) {
        // A caller passing false is still upgraded to a forced refresh when new API versions were
        // seen and 15 minutes passed, e.g. right after startup since the timestamp starts at 11
        // ms.
        if (!forceUpdate && usedApisVersionsOutdated)
            if ((System.currentTimeMillis() - _lastUpdateAllMS) > 15 * 60 * 1000)
                forceUpdate = true;

        final Map<String, Object> map = new TreeMap<>();
        map.put("VERSAO", CLIENT_VERSION);
        map.put("COMPILACAO_DATA", COMPILACAO_DATA);
        final List<Map<String, Object>> contas = new ArrayList<>();
        final Map<String, Map<String, Object>> contasId = new TreeMap<>();
        final Map<String, Date> licencas = new TreeMap<>();
        String situacao;
        int con = 0;
        int dev = 0;
        Date dhMax = null;
        Date dhEx = null;
        for (ServerLicense sl : _instances.values()) {
            for (final Map.Entry<String, LicAccount> entry : sl.accounts.entrySet()) {
                // A null, empty or "*" filter includes every account; any other value keeps only
                // the account with that exact code.
                if (!StrUtils.isNullOrEmpty(filtro) && !"*".equals(filtro)) {
                    if (!entry.getKey().equals(filtro))
                        continue;
                }
                final LicAccount a = entry.getValue();
                if (a instanceof LocalAccount) {
                    final Map<String, Date> acLics = a.getLicencas();
                    final Map<String, Object> cMap = new LinkedHashMap<>();
                    cMap.put("CONTA", "LOCAL");
                    cMap.put("XML", a.getLicFileXml().getAbsoluteFile());
                    cMap.put("SITUACAO", a.getStatus());
                    cMap.put("LICENCAS", acLics);
                    cMap.put("DH_GERACAO", a.getDhGeracao());
                    cMap.put("DATA_EXPIRACAO", a.getDtExpiracao());
                    contas.add(cMap);
                    contasId.put("LOCAL", cMap);
                    // con counts local and server accounts holding at least one license; referrer
                    // accounts never add to it.
                    if (acLics.size() > 0)
                        con++;
                    mergeLicences(licencas, acLics);
                } else if (a instanceof ServerAccount) {
                    final ServerAccount sa = (ServerAccount) a;
                    // Only server accounts are re-queried on a forced update, asking for every
                    // license with "*".
                    if (forceUpdate)
                        sa.getLicense(sl.getUid(), sl.userId, sl.userToken, "*", new Date());
                    final Map<String, Date> acLics = sa.getLicencas();
                    final Map<String, Object> cMap = new TreeMap<>();
                    cMap.put("CONTA", sa.getAccountCode());
                    cMap.put("SITUACAO", sa.getStatus());
                    cMap.put("IDENTIFICADOR", sa.getCustomerIdentity());
                    cMap.put("SERIAL", sa.getSerial());
                    cMap.put("TAGS", sa.getTags());
                    cMap.put("CLIENTE_ID", sa.getClientId());
                    cMap.put("DH_GERACAO", a.getDhGeracao());
                    cMap.put("DATA_EXPIRACAO", a.getDtExpiracao());
                    cMap.put("LICENCAS", acLics);
                    if (sa.getLastErrorCause() != null)
                        cMap.put("ERRO", sa.getLastErrorCause());
                    contas.add(cMap);
                    contasId.put(sa.getAccountCode(), cMap);
                    if (acLics.size() > 0)
                        con++;
                    // Any server account in an instance that holds a user token marks the whole
                    // summary as DEV.
                    if (!StrUtils.isNullOrEmpty(sl.userToken))
                        dev = 1;
                    // Tracks the latest generation date over server accounts only; a non-null date
                    // replaces an earlier one, and a null one never replaces a set value.
                    if (dhMax == null)
                        dhMax = a.getDhGeracao();
                    else if (a.getDhGeracao() != null)
                        if (a.getDhGeracao().after(dhMax))
                            dhMax = a.getDhGeracao();
                    if (dhEx == null)
                        dhEx = a.getDtExpiracao();
                    else if (a.getDtExpiracao() != null)
                        if (a.getDtExpiracao().after(dhEx))
                            dhEx = a.getDtExpiracao();
                    mergeLicences(licencas, acLics);
                } else if (a instanceof ReferrerAccount) {
                    final ReferrerAccount sa = (ReferrerAccount) a;
                    final Map<String, Date> acLics = sa.getLicencas();
                    final Map<String, Object> cMap = new TreeMap<>();
                    cMap.put("CONTA", "SERVIDOR");
                    cMap.put("SITUACAO", sa.getStatus());
                    cMap.put("LICENCAS", acLics);
                    contas.add(cMap);
                    contasId.put("SERVIDOR", cMap);
                    mergeLicences(licencas, acLics);
                }
            }
        }
        map.put("CONTAS", contas);
        map.put("CONTAS_ID", contasId);
        map.put("LICENCAS", licencas);
        map.put("DH_GERACAO", dhMax);
        map.put("DH_EXPIRACAO", dhEx);
        // Example: three licensed accounts with a token present give "3 CONTAS (DEV)"; none gives
        // "INATIVO".
        switch (con) {
            case 0:
                situacao = "INATIVO";
                break;
            case 1:
                situacao = "1 CONTA";
                break;
            default:
                situacao = con + " CONTAS";
                break;
        }
        if (dev > 0)
            situacao += " (DEV)";
        map.put("SITUACAO", situacao);

        // Only a forced run, whether requested or automatic, resets the 15-minute timer and clears
        // the outdated flag.
        if (forceUpdate) {
            _lastUpdateAllMS = System.currentTimeMillis();
            usedApisVersionsOutdated = false;
        }
        return map;
    }

    /**
     * Merges per-API dates into destino, keeping the later date per key; null dates never
     * overwrite and new null keys or values are skipped. Example: destino A=2024-01-01, futuro
     * A=2025-01-01 and B=null gives A=2025-01-01 with no B.
     */
    public static void mergeLicences(final Map<String, Date> destino, final Map<String,
            Date> futuro) {
        for (final Map.Entry<String, Date> e : futuro.entrySet()) {
            if (destino.containsKey(e.getKey())) {
                final Date atual = destino.get(e.getKey());
                if (e.getValue() == null)
                    continue;
                if (atual == null)
                    destino.put(e.getKey(), e.getValue());
                else if (atual.before(e.getValue()))
                    destino.put(e.getKey(), e.getValue());
            } else if (e.getKey() != null && e.getValue() != null)
                destino.put(e.getKey(), e.getValue());
        }
    }

    // Tries the primary host first, then the fallback hosts in order.
    public static int sendPayload(final String url, final Map<String, Object> payload,
                                  final StringBuilder response) {
        // Serializes once and returns the status of the first host whose request doesn't throw; a
        // non-200 status does not move on to the next host, and 0 is returned when all three
        // throw.
        final String pl = JsonUtils.toJson(payload, true);
        try {
            return sendPayload2("https://api.licensing.example/" + url, pl, response);
        } catch (final Exception e) {
            e.printStackTrace();

            try {
                return sendPayload2("https://api.backup-licensing.example/" + url, pl, response);
            } catch (final Exception e2) {
                e2.printStackTrace();
                try {
                    return sendPayload2("https://api2.licensing.example/" + url, pl,
                            response);
                } catch (final Exception e3) {
                    e3.printStackTrace();
                    return 0;
                }
            }
        }
    }

    /**
     * Creates the uid on first save, then writes the state as JSON; I/O errors are printed and
     * swallowed, leaving the in-memory values in use.
     */
    private void saveConfig(final File fJson) {
        try {
            if (StrUtils.isNullOrEmpty(uid))
                uid = UUID.randomUUID().toString();
            final Map<String, String> map = new TreeMap<>();
            map.put("uid", uid);
            // Written as "YES"/"NO" because readConfig treats only "YES" as active.
            map.put("active", active ? "YES" : "NO");
            map.put("user_token", userToken);
            map.put("user_id", userId);
            final String json = JsonUtils.toJson(map);
            final FileOutputStream fos = new FileOutputStream(fJson);
            fos.write(json.getBytes("UTF-8"));
            fos.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for an empty or unparsable file or a missing uid, which makes the constructor
     * rewrite the file; fields read before the uid check stay assigned.
     */
    private boolean readConfig(final File fJson) {
        try {
            final String json = readFile(fJson);
            if (StrUtils.isNullOrEmpty(json))
                return false;
            final Map<String, String> map = new TreeMap<>();
            if (!JsonUtils.jsonToMap(json, (Map) map))
                return false;
            uid = map.get("uid");
            active = "YES".equals(map.get("active"));
            userToken = map.get("user_token");
            userId = map.get("user_id");
            return !StrUtils.isNullOrEmpty(uid);
        } catch (final IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The REFERER and LOCAL keys build in-memory instances with no config directory or file and
     * return before the hardware lookup.
     */
    public ServerLicense(final String configDir) {
        if (REFERER.equals(configDir)) {
            this.hw_serial = "agente";
            uid = "agente";
            active = true;
            return;
        } else if (LOCAL.equals(configDir)) {
            this.hw_serial = "";
            uid = "";
            active = true;
            return;
        }
        this.configDir = configDir;
        fJson = new File(this.configDir + File.separator + DATA_JSON);
        // A missing or invalid file is rewritten, which also generates a uid if none was read.
        if (!fJson.exists() || !readConfig(fJson)) {
            saveConfig(fJson);
        }
        String ser;
        try {
            ser = Hardware.getSerialNumber();
        } catch (final Exception e) {
            ser = "-";
        }
        hw_serial = ser;
    }

    /**
     * Alternate spelling that only delegates to setReferrer.
     */
    public static void setReferer(final String referer) {
        setReferrer(referer);
    }

    /**
     * Drops everything after the last slash, e.g. "a/b/c" becomes "a/b"; a slash only at index 0
     * keeps the value whole. A changed value replaces the referrer account inside the single
     * REFERER instance.
     */
    public static void setReferrer(String _rf) {
        if (_rf != null) {
            final int i = _rf.lastIndexOf("/");
            if (i > 0)
                _rf = _rf.substring(0, i);
            if (!_rf.equals(referer)) {
                referer = _rf;
                final ServerLicense sl = get(REFERER);
                sl.addAccount(REFERER, new ReferrerAccount(referer));
                _instances.put(REFERER, sl);
            }
        }
    }

    /**
     * Joins lines with the platform line separator, adding one after the last line too.
     */
    private static String readFile(final File f) throws IOException {
        final BufferedReader br = new BufferedReader(new FileReader(f));
        String line = null;
        final StringBuilder sb = new StringBuilder();
        final String ls = System.getProperty("line.separator");
        while ((line = br.readLine()) != null) {
            sb.append(line);
            sb.append(ls);
        }
        br.close();
        return new String(sb.toString().getBytes(), "UTF-8");
    }

    /**
     * Lazily creates and caches the instance for a key, so each directory maps to one instance for
     * the process lifetime.
     */
    private static final ServerLicense get(final String _configDir) {
        ServerLicense sl = _instances.get(_configDir);
        if (sl == null) {
            sl = new ServerLicense(_configDir);
            _instances.put(_configDir, sl);
        }
        return sl;
    }

    /**
     * Reuses an existing server account by updating its directory, credentials and identity, and
     * fetches all licenses only when none are cached; returns true if the account holds at least
     * one license.
     */
    private boolean init(final String accountCode, final String appName,
                         final String username, final String password,
                         final String customerIdentity, final int serverType,
                         final boolean devMode) {
        LicAccount account = accounts.get(accountCode);
        ServerAccount acc;
        if (account == null || !(account instanceof ServerAccount)) {
            acc = new ServerAccount(configDir, accountCode, appName, username, password,
                    customerIdentity, serverType, devMode);
            accounts.put(accountCode, acc);
        } else {
            acc = (ServerAccount) account;
            acc.setConfigDir(configDir);
            acc.setAuthorization(username, password);
            acc.setUserIdentity(customerIdentity, serverType, devMode);
        }
        if (acc.getLicencas().size() == 0)
            acc.getLicense(getUid(), userId, userToken, "*", new Date());
        return acc.getLicencas().size() > 0;
    }

    public static final boolean initAccount(final String accountCode, final String appName,
                                            final String username, final String password,
                                            final String customerIdentity, final int serverType,
                                            final boolean devMode, final String configDir) {
        return get(configDir).init(accountCode, appName, username, password, customerIdentity, serverType, devMode);
    }

    /**
     * A successful login is followed by a full "*" license load for every account of that
     * instance.
     */
    public static final boolean loginUserAccount(final String accountCode,
                                                 final String username, final String password,
                                                 final String configDir) {
        ServerLicense sl = get(configDir);
        final boolean ret = sl.loginUserAccount(accountCode, username, password);
        if (ret)
            sl.getLicense("*", new Date());
        return ret;
    }

    /**
     * Re-queries every account of the instance for all licenses, returning true if any reports a
     * license.
     */
    public static final boolean licReload(final String configDir) {
        ServerLicense sl = get(configDir);
        return sl.refresh();
    }

    /**
     * Each instance refresh is guarded on its own so one failure does not stop the rest.
     */
    private static void refreshAll() {
        for (final ServerLicense sl : _instances.values()) {
            try {
                sl.refresh();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears token, id and active first, so every failing path leaves the instance logged out in
     * memory while the file keeps the last saved values.
     */
    private boolean loginUserAccount(final String accountCode, final String username,
                                     final String password) {
        userToken = "";
        userId = null;
        active = false;
        final Map<String, Object> payload = new TreeMap<>();
        payload.put("username", username);
        payload.put("password", password);
        payload.put("account_code", accountCode);
        payload.put("hw_serial", hw_serial);
        payload.put("client_version", CLIENT_VERSION);
        payload.put("client_date", COMPILACAO_DATA);
        payload.put("uid", getUid());
        final StringBuilder sb = new StringBuilder();
        // Status 0 comes from sendPayload when no host answered.
        int s = sendPayload(AUTH_URL, payload, sb);
        switch (s) {
            case 200:
                final Map<String, Object> map = new TreeMap<>();
                if (JsonUtils.jsonToMap(sb.toString(), map)) {
                    // A 200 counts only with status "OK" in the body; the token and id are then
                    // persisted and the timestamp is set near zero so the next expiry lookup can
                    // refresh at once.
                    if ("OK".equals(map.get("status"))) {
                        userToken = (String) map.get("user_token");
                        userId = (String) map.get("user_id");
                        active = true;
                        saveConfig(fJson);
                        _lastUpdateMS = 12;
                        return true;
                    }
                }
                return false;
            // 304 marks the instance active without restoring the token cleared above and without
            // saving.
            case 304:
                active = true;
                _lastUpdateMS = 11;
                return true;
            case 403:
                return false;
            case 0:
                return false;
            default:
                active = false;
                return false;
        }
    }

    /**
     * Uses |= rather than || so every instance is queried even after one has returned true.
     */
    public static final boolean getApiLicense(final String apiVersao, final Date dataCompilacao) {
        boolean licensa = false;
        for (final ServerLicense sl : _instances.values()) {
            licensa |= sl.getLicense(apiVersao, dataCompilacao);
        }
        return licensa;
    }

    /**
     * Same rule per account: every account is asked, with this instance's uid, user id and token.
     */
    private boolean getLicense(final String apiVersao, final Date dataCompilacao) {
        boolean licensa = false;
        for (final LicAccount a : accounts.values()) {
            licensa |= a.getLicense(getUid(), userId, getUserToken(), apiVersao, dataCompilacao);
        }
        return licensa;
    }

    /**
     * Wildcard versions ending in ":*" return null. Cached dates are used first; a refresh runs
     * only when no date exists or it precedes the compile date, and at most once per 10 minutes,
     * e.g. cached 2025-06-01 against compile date 2025-12-18.
     */
    public static final Date getExpirationDate(final String apiVersao, final Date dataCompilacao) {
        if (apiVersao.endsWith(":*"))
            return null;
        Date result = getExpirationDate(apiVersao, dataCompilacao, false);
        if (result == null || dataCompilacao.after(result))
            if ((System.currentTimeMillis() - _lastUpdateMS) > 10 * 60 * 1000) {
                result = getExpirationDate(apiVersao, dataCompilacao, true);
                _lastUpdateMS = System.currentTimeMillis();
            }
        return result;
    }

    /**
     * Records the version, then takes the latest date across all accounts, looking up the exact
     * key and then the "<prefix>:*" wildcard; messages for accounts without a date are printed
     * only when the final result is missing or older than the compile date.
     */
    private static final Date getExpirationDate(final String apiVersao,
                                                final Date dataCompilacao, boolean refresh) {
        String err = "";
        Date result = null;
        setUsedApiVersion(apiVersao, dataCompilacao);
        for (ServerLicense sl : _instances.values()) {
            for (final LicAccount a : sl.accounts.values()) {
                if (refresh)
                    a.getLicense(sl.getUid(), sl.userId, sl.userToken, apiVersao, dataCompilacao);
                Date dt = a.getLicencas().get(apiVersao);
                if (dt == null) {
                    if (apiVersao.contains(":")) {
                        // Only the text before the first colon forms the wildcard key, e.g.
                        // "core:3:1" falls back to "core:*".
                        final String[] apiVr = apiVersao.split(":");
                        final String s = apiVr[0] + ":*";
                        dt = a.getLicencas().get(s);
                    }
                }
                if (dt != null) {
                    if (result == null)
                        result = dt;
                    else if (result.before(dt))
                        result = dt;
                } else {
                    final File fXml = a.getLicFileXml();
                    if (fXml != null)
                        err += String.format("Arquivo de licença não retornou nenhuma " +
                                "licença para a API '%s': (%s) %s;\n", apiVersao, a.getStatus(), fXml.getAbsolutePath());
                    else
                        err += String.format("Arquivo de licença não retornou nenhuma " +
                                        "licença para a API '%s': (%s) [%s];\n", apiVersao, a.getStatus(),
                                a.getClass().getSimpleName());
                }
            }
        }
        if (result == null || result.before(dataCompilacao)) {
            System.err.printf("API '%s' compilada em '%s', data máxima liberada " +
                            "'%s';\n%s\n",
                    apiVersao,
                    DateUtils.format(dataCompilacao, "yyyy-MM-dd"),
                    result == null ? "NENHUMA" : DateUtils.format(result, "yyyy-MM-dd"),
                    err);
        }
        return result;
    }

    private String getUserToken() {
        return userToken;
    }

    private String getUid() {
        return uid;
    }

    private void addAccount(final String accountCode, final LicAccount account) {
        accounts.put(accountCode, account);
    }

    /**
     * Sends a GET when payload is null, otherwise a POST with a UTF-8 body; the response is
     * appended, so callers pass an empty builder, and IOException propagates to let sendPayload
     * try the next host.
     */
    public static int sendPayload2(final String url, final String payload,
                                   final StringBuilder response) throws IOException {
        HttpRequest request;
        if (payload == null)
            request = new HttpRequest(url, "GET", null);
        else {
            request = new HttpRequest(url, "POST", null);
            request.setPayload(payload.getBytes("UTF-8"));
        }
        request.setDisableSSLHostVerifier(false);
        request.execute();
        final int status = request.getStatus();
        response.append(request.getStringResponse());
        return status;
    }

    /**
     * Starts a refresh thread only when none is running; it refreshes every instance, then sleeps
     * a day, and any exception, including an interrupt, is printed before the loop continues.
     */
    private static final void checkSyncThread() {
        if (_tSync == null || !_tSync.isAlive()) {
            _tSync = new Thread() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            refreshAll();
                            Thread.sleep(1000 * 60 * 60 * 24);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            _tSync.start();
        }
    }

    /**
     * Requests all licenses ("*") as of now from each account, querying every account because of
     * |=.
     */
    private boolean refresh() {
        boolean licensa = false;
        for (final LicAccount a : accounts.values()) {
            licensa |= a.getLicense(getUid(), userId, userToken, "*", new Date());
        }
        return licensa;
    }

    /**
     * Returns the registry map itself, so changes made by the caller affect every lookup.
     */
    public static final Map<String, ServerLicense> getInstances() {
        return _instances;
    }

    public final Map<String, LicAccount> getAccounts() {
        return accounts;
    }

    /**
     * Ignores "*" and keeps only the first date recorded per version; each new version sets the
     * flag that lets getAll force a refresh.
     */
    public static void setUsedApiVersion(final String vr, final Date v) {
        if (!"*".equals(vr)) {
            if (!usedApisVersions.containsKey(vr)) {
                usedApisVersions.put(vr, DateUtils.format(v, "yyyy-MM-dd"));
                usedApisVersionsOutdated = true;
            }
        }
    }

    public static Map<String, String> getUsedApisVersions() {
        return usedApisVersions;
    }
}
