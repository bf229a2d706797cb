/*
 * Answers the store API from the in-memory State through a MockWebServer dispatcher. dispatch
 * first matches the four account routes (login, password reset, register, verification code) by
 * method and path. It then parses salesman routes with the SALESMAN pattern, swapping an id
 * segment for {id} so that one route string picks the handler. Every salesman route needs a token
 * mapped to the salesman id in the path and, except the renting loans config route, a telphone
 * header equal to the account's phone. Handlers read form or query fields, change the accounts,
 * stores, codes, tokens, loans and messages held in State, and hand LinkedHashMaps to Forms.json.
 * Contracts move through two-digit applyState codes: create and a body edit set 01, advance moves
 * 01 to 02 once the papers are complete, and cancel sets 05, while the FILTER, DEAL, EDITABLE and
 * CANCELABLE lists decide which states each listing, plan, edit and cancel sees.
 */
package com.veltalia.online.standin;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the store backend `https://store.example/store/` (stubs/server): every route of the app's
 * ApiService, answered from the in-memory State. Business refusals are HTTP 200 with `status: false` and a message;
 * only the contract-state route answers a bad token with HTTP 401, which is what makes the app log out there.
 */
final class StoreApi {
    private static final Pattern SALESMAN = Pattern.compile("(?:(decoration|renting)/)?api/(v1|v2)/salesmen/([^/]+)(?:/(.*))?");
    /** Path segments after loans/ or messages/ that are route names, not ids. */
    private static final List<String> NAMED = Arrays.asList("counts", "loanList", "payBack", "config", "state");
    /** The text fields of the app's ContractBean. */
    private static final String[] TEXT = {"auditReason", "title", "id", "userName", "userCellphone", "userIdentityCard",
            "province", "city", "town", "houseAddress", "startDate", "endDate", "applyStageCount", "payment", "feePayer",
            "loanAmount", "paidRent", "agentName", "agentCellphone", "notes", "monthlyPayments", "pounage", "monthlyRent",
            "rentType", "fixtureArea", "advisePeriod", "adviseAmount", "decorateDeposit", "agencyInfo", "agencyAddress",
            "agencyDate", "agencyRent", "agencyStamp", "agencyReplenish", "agencySupply", "leaseInfo", "leaseAddress",
            "leaseArea", "leaseRent", "leaseStamp", "identityHold", "plot", "loanChanger", "balancePayment"};
    private static final String[] LEASE = {"leaseInfo", "leaseAddress", "leaseArea", "leaseRent", "leaseStamp"};
    private static final String[] AGENCY = {"agencyInfo", "agencyAddress", "agencyDate", "agencyRent", "agencyStamp",
            "agencyReplenish", "agencySupply"};
    private static final Map<String, String> STATE_CN = new HashMap<>();
    /** List filter code (type) to the applyStates it shows. */
    private static final Map<String, List<String>> FILTER = new HashMap<>();
    private static final List<String> SUPPLY = Arrays.asList("01", "02");
    private static final List<String> AUDIT = Arrays.asList("10", "04", "09", "13", "05", "06");
    private static final List<String> THROUGH = Arrays.asList("07", "03", "08", "11");
    /** States a contract may be cancelled in (and its photos changed). */
    private static final List<String> CANCELABLE = Arrays.asList("01", "02", "04", "09", "13");
    /** States the merchant may edit the contract in. */
    private static final List<String> EDITABLE = Arrays.asList("01", "04", "09", "13");
    private static final List<String> DEAL = Arrays.asList("08", "11");
    /** Monthly service fee rate of the loan amount. */
    private static final double DECORATION_RATE = 0.006, RENTING_RATE = 0.005;

    static {
        String[] names = {"01", "待商户补全", "02", "待用户补全", "03", "放款中", "04", "已驳回", "05", "已取消", "06", "已拒绝",
                "07", "待确认", "08", "已放款", "09", "已驳回", "10", "待审核", "11", "已结清", "13", "已驳回"};
        for (int i = 0; i < names.length; i += 2) {
            STATE_CN.put(names[i], names[i + 1]);
        }
        FILTER.put("01", SUPPLY);
        FILTER.put("04", Collections.singletonList("01"));
        FILTER.put("05", Collections.singletonList("02"));
        FILTER.put("02", AUDIT);
        FILTER.put("12", Collections.singletonList("10"));
        FILTER.put("06", Arrays.asList("04", "09", "13"));
        FILTER.put("07", Collections.singletonList("05"));
        FILTER.put("08", Collections.singletonList("06"));
        FILTER.put("03", THROUGH);
        FILTER.put("09", Collections.singletonList("07"));
        FILTER.put("10", Collections.singletonList("03"));
        FILTER.put("11", Collections.singletonList("08"));
        FILTER.put("13", Collections.singletonList("11"));
        FILTER.put("14", Arrays.asList("07", "03"));
    }

    private final State state;
    private final Random random = new Random();

    StoreApi(State state) {
        this.state = state;
    }

    MockResponse dispatch(RecordedRequest r) {
        String path = r.getRequestUrl().encodedPath();
        if (!path.startsWith("/store/")) {
            return new MockResponse().setResponseCode(404);
        }
        path = path.substring("/store/".length());
        switch (r.getMethod() + " " + path) {
            case "POST api/v1/authentication":
                return Forms.json(login(Forms.fields(r)));
            case "PUT api/v1/authentication":
                Map<String, String> reset = Forms.fields(r);
                return Forms.json(resetPassword(reset.get("cellphone"), reset.get("newPassword"), reset.get("verificationCode")));
            case "POST api/v1/authentication/register":
                return Forms.json(register(Forms.fields(r)));
            case "POST api/v1/verification_code":
                return Forms.json(sendCode(Forms.fields(r).get("cellphone")));
            default:
        }
        Matcher m = SALESMAN.matcher(path);
        if (!m.matches()) {
            return new MockResponse().setResponseCode(404);
        }
        String kind = m.group(1) == null ? "" : m.group(1);
        String[] seg = (m.group(4) == null ? "" : m.group(4)).split("/");
        String id = null;
        if (seg.length > 1 && !NAMED.contains(seg[1])) {
            id = seg[1];
            seg[1] = "{id}";
        }
        String route = r.getMethod() + " " + kind + "/" + m.group(2) + "/" + String.join("/", seg);
        State.Account a = auth(r, m.group(3), !route.equals("GET renting/v1/loans/config"));
        if (a == null) {
            return route.equals("GET /v2/loans/state") ? new MockResponse().setResponseCode(401)
                    : Forms.json(reply(false, "登录已失效，请重新登录"));
        }
        switch (route) {
            case "POST /v1/center":
                return Forms.json(center(a, Forms.fields(r).get("countType")));
            case "POST /v1/questions":
                return Forms.json(question(a, Forms.fields(r)));
            case "GET /v1/messages":
                return Forms.json(messages(a, Math.max(0, number(Forms.query(r, "page"), 0)),
                        Math.max(1, number(Forms.query(r, "per"), 10))));
            case "GET /v1/messages/counts":
                return Forms.json(messageCount(a));
            case "GET /v1/messages/{id}":
                return Forms.json(message(a, id));
            case "GET decoration/v1/repayment":
            case "GET renting/v1/repayment":
                return Forms.json(quote(a, kind, r));
            case "POST decoration/v1/loans":
            case "POST renting/v1/loans":
                return Forms.json(create(a, kind, Forms.fields(r)));
            case "GET decoration/v1/loans/{id}":
            case "GET renting/v1/loans/{id}":
                return Forms.json(detail(a, kind, id));
            case "GET decoration/v2/loans":
            case "GET renting/v2/loans":
                return Forms.json(list(a, kind, r));
            case "GET decoration/v1/loans/loanList":
            case "GET renting/v1/loans/loanList":
                return Forms.json(search(a, kind, r));
            case "GET renting/v1/contract":
                return Forms.json(linkedAddress(a, Forms.query(r, "address")));
            case "PATCH decoration/v2/loans/{id}":
            case "PATCH renting/v1/loans/{id}":
                return Forms.json(patch(a, kind, id, r));
            case "DELETE decoration/v1/loans/{id}":
                return Forms.json(cancel(a, id));
            case "POST renting/v1/loans/{id}/upLoadAttach":
                return Forms.json(uploadAttach(a, id, Forms.fields(r).get("identityHold")));
            case "GET decoration/v1/loans/payBack":
                return Forms.json(payBack(a));
            case "GET decoration/v1/loans/{id}/loanRepayHistory":
            case "GET renting/v1/loans/{id}/loanRepayHistory":
                return Forms.json(repayHistory(a, kind, id));
            case "GET /v2/loans/state":
                return Forms.json(contractState(a));
            case "GET renting/v1/loans/config":
                return Forms.json(permissions(a));
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    // ---- accounts ----

    private Map<String, Object> login(Map<String, String> f) {
        State.Account a = state.accounts.get(f.get("cellphone"));
        if (a == null) {
            return reply(false, "该手机号未注册");
        } else if (!a.password.equals(f.get("password"))) {
            return reply(false, "手机号或密码错误");
        }
        return session(a, "登录成功");
    }

    private Map<String, Object> sendCode(String phone) {
        if (phone == null || !phone.matches("1\\d{10}")) {
            return reply(false, "手机号格式不正确");
        }
        state.codes.put(phone, String.format(Locale.US, "%06d", random.nextInt(1000000)));
        return reply(true, "验证码已发送");
    }

    /** Uses up the code issued to this phone if it matches. */
    private boolean checkCode(String phone, String code) {
        return code != null && phone != null && state.codes.remove(phone, code);
    }

    private Map<String, Object> register(Map<String, String> f) {
        String boss = f.get("bossCellphone");
        String phone = isEmpty(f.get("cellphone")) ? boss : f.get("cellphone");
        if (phone == null || !phone.matches("1\\d{10}")) {
            return reply(false, "手机号格式不正确");
        } else if (state.accounts.containsKey(phone)) {
            return reply(false, "该手机号已注册");
        } else if (!validPassword(f.get("password"))) {
            return reply(false, "密码必须由字母数字组成的8-16位组合");
        } else if (!checkCode(boss, f.get("verificationCode"))) {
            return reply(false, "验证码错误");
        }
        State.Account owner = state.accounts.get(boss);
        State.Account a = new State.Account();
        a.id = state.newId();
        a.cellphone = phone;
        a.password = f.get("password");
        a.boss = boss;
        a.name = "";
        a.idCard = "";
        if (owner != null) {
            a.title = owner.title;
            a.type = owner.type;
            a.storeId = owner.storeId;
            a.userLeval = "02";
            a.isSeal = owner.isSeal;
            a.isUploadLeaseContract = owner.isUploadLeaseContract;
        } else {
            // A new store: its product line (type) is set by the backend's staff later.
            State.Store store = new State.Store();
            store.id = state.newId();
            store.name = "";
            store.logoPath = "";
            store.supportMonth = new ArrayList<>();
            store.supportPayBack = new ArrayList<>();
            state.stores.put(store.id, store);
            a.title = "";
            a.type = "";
            a.storeId = store.id;
            a.userLeval = "01";
        }
        state.accounts.put(phone, a);
        return session(a, "注册成功");
    }

    private Map<String, Object> resetPassword(String phone, String password, String code) {
        State.Account a = phone == null ? null : state.accounts.get(phone);
        if (a == null) {
            return reply(false, "该手机号未注册");
        } else if (!validPassword(password)) {
            return reply(false, "密码必须由字母数字组成的8-16位组合");
        } else if (!checkCode(phone, code)) {
            return reply(false, "验证码错误");
        }
        a.password = password;
        Map<String, Object> reply = reply(true, "修改密码成功");
        reply.put("token", "");
        reply.put("salesman", salesman(a));
        return reply;
    }

    private Map<String, Object> session(State.Account a, String message) {
        String token = UUID.randomUUID().toString().replace("-", "");
        state.tokens.put(token, a.id);
        Map<String, Object> reply = reply(true, message);
        reply.put("isSeal", a.isSeal);
        reply.put("isUploadLeaseContract", a.isUploadLeaseContract);
        reply.put("token", token);
        reply.put("salesman", salesman(a));
        return reply;
    }

    private Map<String, Object> salesman(State.Account a) {
        State.Store s = state.stores.get(a.storeId);
        Map<String, Object> store = new LinkedHashMap<>();
        store.put("id", s.id);
        store.put("name", s.name);
        store.put("logoPath", s.logoPath);
        store.put("width", s.width);
        store.put("height", s.height);
        store.put("supportDay", s.supportDay);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("boss", a.boss);
        m.put("id", a.id);
        m.put("cellphone", a.cellphone);
        m.put("password", "");
        m.put("name", a.name);
        m.put("title", a.title);
        m.put("type", a.type);
        m.put("userLeval", a.userLeval);
        m.put("store", store);
        m.put("idCard", a.idCard);
        return m;
    }

    /** The account of this token, if it is the salesman in the path and (when asked) the phone in the header. */
    private State.Account auth(RecordedRequest r, String salesmanId, boolean withPhone) {
        String id = r.getHeader("token") == null ? null : state.tokens.get(r.getHeader("token"));
        State.Account a = id == null ? null : state.accountById(id);
        if (a == null || !a.id.equals(salesmanId) || withPhone && !a.cellphone.equals(r.getHeader("telphone"))) {
            return null;
        }
        return a;
    }

    // ---- mine, feedback, messages ----

    private Map<String, Object> center(State.Account a, String countType) {
        if (!Arrays.asList("ALL", "TODAY", "CURRENT_MONTH", "LAST_MONTH").contains(countType)) {
            return reply(false, "统计类型错误");
        }
        LocalDate today = LocalDate.now();
        int total = 0, deal = 0, ing = 0;
        double money = 0;
        for (State.Loan l : state.loans.values()) {
            LocalDate day = LocalDate.parse(l.createDate.substring(0, 10));
            boolean inRange;
            if ("TODAY".equals(countType)) {
                inRange = day.equals(today);
            } else if ("CURRENT_MONTH".equals(countType)) {
                inRange = YearMonth.from(day).equals(YearMonth.from(today));
            } else if ("LAST_MONTH".equals(countType)) {
                inRange = YearMonth.from(day).equals(YearMonth.from(today).minusMonths(1));
            } else {
                inRange = true;
            }
            if (!l.salesmanId.equals(a.id) || !inRange) {
                continue;
            }
            total++;
            if (DEAL.contains(l.applyState)) {
                deal++;
                money += amount(l.get("loanAmount"));
            } else if (!l.applyState.equals("05") && !l.applyState.equals("06")) {
                ing++;
            }
        }
        Map<String, Object> count = new LinkedHashMap<>();
        count.put("total", String.valueOf(total));
        count.put("deal", String.valueOf(deal));
        count.put("ing", String.valueOf(ing));
        count.put("money", money(money));
        Map<String, Object> reply = reply(true, "");
        reply.put("enable", a.enable);
        reply.put("userLeavl", a.userLeval);
        reply.put("title", a.title);
        reply.put("count", count);
        return reply;
    }

    private Map<String, Object> question(State.Account a, Map<String, String> f) {
        if (isEmpty(f.get("question"))) {
            return reply(false, "请填写问题描述");
        }
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("salesmanId", a.id);
        entry.put("question", f.get("question"));
        entry.put("path", f.containsKey("path") ? f.get("path") : "");
        entry.put("mobile", f.containsKey("mobile") ? f.get("mobile") : "");
        state.feedback.add(entry);
        return reply(true, "提交成功");
    }

    private List<State.Message> storeMessages(State.Account a) {
        List<State.Message> list = new ArrayList<>();
        for (State.Message message : state.messages.values()) {
            if (message.storeId.equals(a.storeId)) {
                list.add(message);
            }
        }
        list.sort((x, y) -> y.createDate.compareTo(x.createDate));
        return list;
    }

    private Map<String, Object> messages(State.Account a, int page, int per) {
        List<State.Message> all = storeMessages(a);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = page * per; i < Math.min(all.size(), (page + 1) * per); i++) {
            rows.add(messageBean(all.get(i)));
        }
        Map<String, Object> messages = new LinkedHashMap<>();
        messages.put("totalPage", (all.size() + per - 1) / per);
        messages.put("totalCount", all.size());
        messages.put("messages", rows);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", true);
        reply.put("messages", messages);
        return reply;
    }

    private Map<String, Object> message(State.Account a, String id) {
        State.Message message = state.messages.get(id);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", message != null && message.storeId.equals(a.storeId));
        if (message != null && message.storeId.equals(a.storeId)) {
            message.isRead = true;
            reply.put("message", messageBean(message));
        }
        return reply;
    }

    private Map<String, Object> messageCount(State.Account a) {
        int unread = 0;
        for (State.Message message : storeMessages(a)) {
            unread += message.isRead ? 0 : 1;
        }
        Map<String, Object> reply = reply(true, "");
        reply.put("messageCounts", unread);
        return reply;
    }

    private static Map<String, Object> messageBean(State.Message message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", message.id);
        m.put("storeId", message.storeId);
        m.put("isRead", message.isRead);
        m.put("context", message.context);
        m.put("title", message.title);
        m.put("createDate", message.createDate);
        return m;
    }

    // ---- repayment quotes and plans ----

    /** {monthly repayment, service fee}: a monthly fee of rate x amount, paid each month or (takingBuckle) at once. */
    private static double[] quote(String kind, double amount, int period, String payment, String feePayer) {
        double fee = amount * (kind.equals("renting") ? RENTING_RATE : DECORATION_RATE);
        if ("takingBuckle".equals(payment)) {
            return new double[]{amount / period, fee * period};
        }
        return new double[]{amount / period + ("user".equals(feePayer) ? fee : 0), fee};
    }

    /** Amount of a renting loan: the rent of the periods, plus the leftover days when they are merged in ("02"). */
    private static double rentingAmount(double rent, int period, int leaseDate, String balancePayment) {
        return rent * period + ("02".equals(balancePayment) ? rent * leaseDate / 30 : 0);
    }

    private Map<String, Object> quote(State.Account a, String kind, RecordedRequest r) {
        double amount = amount(Forms.query(r, "amount"));
        int period = number(Forms.query(r, "period"), 0);
        String payment = Forms.query(r, "payment");
        String feePayer = Forms.query(r, "feePayer");
        if (amount <= 0 || period <= 0) {
            return reply(false, "请填写正确的金额和期数");
        } else if (!"user".equals(feePayer) && !"agent".equals(feePayer)) {
            return reply(false, "请选择服务费支付方");
        } else if (!paymentTypes(a, kind).contains(payment)) {
            return reply(false, "请选择服务费支付方式");
        }
        if (kind.equals("renting")) {
            amount = rentingAmount(amount, period, number(Forms.query(r, "leaseDate"), 0), Forms.query(r, "balancePayment"));
        }
        double[] quote = quote(kind, amount, period, payment, feePayer);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", true);
        reply.put("monthlyRepayments", money(quote[0]));
        reply.put("pounage", money(quote[1]));
        return reply;
    }

    private List<String> paymentTypes(State.Account a, String kind) {
        List<String> types = new ArrayList<>();
        if (kind.equals("renting")) {
            types.add("averageCapital");
            types.add("takingBuckle");
        } else {
            for (Map<String, String> type : state.stores.get(a.storeId).supportPayBack) {
                types.add(type.get("type"));
            }
        }
        return types;
    }

    private Map<String, Object> payBack(State.Account a) {
        State.Store store = state.stores.get(a.storeId);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("supportMonth", store.supportMonth);
        result.put("supportPayBack", store.supportPayBack);
        Map<String, Object> reply = store.supportMonth.isEmpty() ? reply(false, "暂未开通装修分期") : reply(true, "");
        reply.put("result", result);
        return reply;
    }

    /** The contract's repayment plan: rows {principal, fee, date}, one a month from the start date. */
    private static List<Object[]> plan(State.Loan l) {
        List<Object[]> rows = new ArrayList<>();
        double amount = amount(l.get("loanAmount"));
        int period = number(l.get("applyStageCount"), 0);
        if (amount <= 0 || period <= 0) {
            return rows;
        }
        double[] quote = quote(l.kind, amount, period, l.get("payment"), l.get("feePayer"));
        double principal = round(amount / period);
        double fee = round(quote[0] - amount / period);
        LocalDate start;
        try {
            start = LocalDate.parse(l.get("startDate"));
        } catch (RuntimeException e) {
            start = LocalDate.parse(l.createDate.substring(0, 10));
        }
        for (int i = 1; i <= period; i++) {
            double p = i < period ? principal : round(amount - principal * (period - 1));
            rows.add(new Object[]{p, fee, start.plusMonths(i).toString()});
        }
        return rows;
    }

    private Map<String, Object> repayHistory(State.Account a, String kind, String id) {
        State.Loan l = loan(a, kind, id);
        List<Map<String, Object>> rows = new ArrayList<>();
        double total = 0;
        for (Object[] row : l == null ? Collections.<Object[]>emptyList() : plan(l)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("monthPrincipal", row[0]);
            m.put("monthInterest", row[1]);
            m.put("repaymentTime", row[2]);
            rows.add(m);
            total += (Double) row[0] + (Double) row[1];
        }
        Map<String, Object> reply = l == null ? reply(false, "合同不存在") : reply(true, "");
        reply.put("totalAmount", round(total));
        reply.put("loanRepaymentHistorys", rows);
        return reply;
    }

    // ---- contracts ----

    private State.Loan loan(State.Account a, String kind, String id) {
        State.Loan l = id == null ? null : state.loans.get(id);
        return l != null && l.salesmanId.equals(a.id) && (kind.isEmpty() || l.kind.equals(kind)) ? l : null;
    }

    /** Checks and stores the basic form of a contract (create and edit), then works out its amounts. */
    private String fill(State.Account a, State.Loan l, Map<String, String> f) {
        String type = l.kind.equals("renting") ? "02" : "01";
        if (!type.equals(a.type)) {
            return "账号类型不符";
        }
        List<String> required = new ArrayList<>(Arrays.asList("userName", "userCellphone", "userIdentityCard",
                "startDate", "endDate", "applyStageCount", "feePayer", "payment", "houseAddress"));
        required.add(l.kind.equals("renting") ? "monthlyRent" : "loanAmount");
        for (String field : required) {
            if (isEmpty(f.get(field))) {
                return "资料不全：" + field;
            }
        }
        if (!f.get("userCellphone").matches("1\\d{10}")) {
            return "手机号格式不正确";
        }
        int period = number(f.get("applyStageCount"), 0);
        double amount = l.kind.equals("renting") ? rentingAmount(amount(f.get("monthlyRent")), period,
                number(f.get("leaseDate"), 0), f.get("balancePayment")) : amount(f.get("loanAmount"));
        if (period <= 0 || amount <= 0) {
            return "分期金额和期数必须大于0";
        } else if (l.kind.equals("decoration") && amount(f.get("homeAmount")) < amount) {
            return "申请分期金额须小于等于装修合同金额";
        } else if (!paymentTypes(a, l.kind).contains(f.get("payment"))) {
            return "请选择服务费支付方式";
        }
        l.fields.putAll(f);
        l.fields.remove("id");
        l.fields.remove("payType");
        double[] quote = quote(l.kind, amount, period, f.get("payment"), f.get("feePayer"));
        l.fields.put("loanAmount", money(amount));
        l.fields.put("monthlyPayments", money(quote[0]));
        l.fields.put("pounage", money(quote[1]));
        l.fields.put("title", a.title);
        l.fields.put("auditReason", "");
        return null;
    }

    private Map<String, Object> create(State.Account a, String kind, Map<String, String> f) {
        State.Loan l = new State.Loan();
        l.kind = kind;
        String refused = fill(a, l, f);
        if (refused != null) {
            return reply(false, refused);
        }
        l.id = state.newId();
        l.salesmanId = a.id;
        l.applyState = "01";
        l.isRead = true;
        l.createDate = LocalDateTime.now().format(State.TIME);
        state.loans.put(l.id, l);
        advance(a, l);
        return contractReply(l, "提交成功");
    }

    private Map<String, Object> patch(State.Account a, String kind, String id, RecordedRequest r) {
        State.Loan l = loan(a, kind, id);
        if (l == null) {
            return reply(false, "合同不存在");
        }
        if (r.getBodySize() > 0) {
            if (!EDITABLE.contains(l.applyState)) {
                return reply(false, "当前状态不可修改");
            }
            String refused = fill(a, l, Forms.fields(r));
            if (refused != null) {
                return reply(false, refused);
            }
            l.applyState = "01";
        } else if (!CANCELABLE.contains(l.applyState)) {
            return reply(false, "当前状态不可修改");
        } else if (Forms.query(r, "path") != null) {
            List<String> attach = new ArrayList<>();
            for (String item : Forms.query(r, "path").split(";")) {
                if (!item.isEmpty()) {
                    attach.add(item.split(",")[0]);
                }
            }
            if (attach.isEmpty()) {
                return reply(false, "装修合同资料不全");
            }
            l.attach = attach;
        } else if (Forms.query(r, "decorateDeposit") != null) {
            if (Forms.query(r, "decorateDeposit").isEmpty()) {
                return reply(false, "押金凭证资料不全");
            }
            l.fields.put("decorateDeposit", Forms.query(r, "decorateDeposit"));
        } else if (Forms.query(r, "leaseInfo") != null) {
            if (!putPhotos(r, l, LEASE, LEASE.length)) {
                return reply(false, "租赁合同资料不全");
            }
        } else if (Forms.query(r, "agencyInfo") != null) {
            if (!putPhotos(r, l, AGENCY, 5)) {
                return reply(false, "房屋委托合同资料不全");
            }
        } else {
            return reply(false, "没有要修改的内容");
        }
        advance(a, l);
        return contractReply(l, "修改成功");
    }

    /** Stores the photo paths of these query fields if the first `required` of them are given. */
    private static boolean putPhotos(RecordedRequest r, State.Loan l, String[] names, int required) {
        for (int i = 0; i < required; i++) {
            if (isEmpty(Forms.query(r, names[i]))) {
                return false;
            }
        }
        for (String name : names) {
            String value = Forms.query(r, name);
            l.fields.put(name, value == null ? "" : value);
        }
        return true;
    }

    /** A contract awaiting the merchant (01) goes to the customer (02) once its papers are complete. */
    private static void advance(State.Account a, State.Loan l) {
        boolean complete;
        if (l.kind.equals("decoration")) {
            complete = !l.attach.isEmpty() && !l.get("decorateDeposit").isEmpty();
        } else {
            boolean lease = !isEmpty(l.get("leaseStamp")), agency = !isEmpty(l.get("agencyStamp"));
            complete = a.isSeal ? !a.isUploadLeaseContract || lease : lease && agency;
        }
        if (l.applyState.equals("01") && complete) {
            l.applyState = "02";
        }
    }

    private Map<String, Object> detail(State.Account a, String kind, String id) {
        State.Loan l = loan(a, kind, id);
        if (l == null) {
            return reply(false, "合同不存在");
        }
        l.isRead = true;
        return contractReply(l, "");
    }

    private Map<String, Object> uploadAttach(State.Account a, String id, String identityHold) {
        State.Loan l = loan(a, "renting", id);
        if (l == null) {
            return reply(false, "合同不存在");
        } else if (isEmpty(identityHold)) {
            return reply(false, "请上传手持身份证");
        }
        l.fields.put("identityHold", identityHold);
        return contractReply(l, "上传成功");
    }

    private Map<String, Object> cancel(State.Account a, String id) {
        State.Loan l = loan(a, "", id);
        if (l == null) {
            return reply(false, "合同不存在");
        } else if (!CANCELABLE.contains(l.applyState)) {
            return reply(false, "当前状态不可取消");
        }
        l.applyState = "05";
        l.isRead = true;
        return reply(true, "取消成功");
    }

    private Map<String, Object> contractReply(State.Loan l, String message) {
        Map<String, Object> contract = new LinkedHashMap<>();
        for (String field : TEXT) {
            contract.put(field, l.get(field));
        }
        contract.put("id", l.id);
        contract.put("homeAmount", amount(l.get("homeAmount")));
        contract.put("deposit", 0);
        contract.put("overDueDay", l.overDueDay);
        List<Map<String, String>> attach = new ArrayList<>();
        for (String path : l.attach) {
            attach.add(Collections.singletonMap("path", path));
        }
        contract.put("loanAttachDetailEntity", attach);
        List<Map<String, String>> paid = new ArrayList<>();
        List<Object[]> plan = DEAL.contains(l.applyState) ? plan(l) : Collections.<Object[]>emptyList();
        for (int i = 0; i < plan.size(); i++) {
            Object[] row = plan.get(i);
            if (l.applyState.equals("11") || !LocalDate.parse((String) row[2]).isAfter(LocalDate.now())) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("id", l.id + "-" + (i + 1));
                m.put("repayAmount", money((Double) row[0] + (Double) row[1]));
                m.put("period", String.valueOf(i + 1));
                m.put("repayDate", (String) row[2]);
                paid.add(m);
            }
        }
        contract.put("loanRepaymentHistory", paid);
        Map<String, Object> reply = reply(true, message);
        reply.put("contract", contract);
        return reply;
    }

    private Map<String, Object> list(State.Account a, String kind, RecordedRequest r) {
        List<String> states = FILTER.get(Forms.query(r, "type"));
        List<State.Loan> rows = new ArrayList<>();
        for (State.Loan l : state.loans.values()) {
            if (l.salesmanId.equals(a.id) && l.kind.equals(kind) && states != null && states.contains(l.applyState)) {
                rows.add(l);
            }
        }
        return page(rows, Math.max(0, number(Forms.query(r, "page"), 0)), Math.max(1, number(Forms.query(r, "per"), 10)));
    }

    /** Search by customer name, phone, address or contract id; pages count from 1 here ("0" is the first). */
    private Map<String, Object> search(State.Account a, String kind, RecordedRequest r) {
        String text = Forms.query(r, "str") == null ? "" : Forms.query(r, "str").trim();
        List<State.Loan> rows = new ArrayList<>();
        for (State.Loan l : state.loans.values()) {
            if (l.salesmanId.equals(a.id) && l.kind.equals(kind) && !text.isEmpty() && (l.get("userName").contains(text)
                    || l.get("userCellphone").contains(text) || l.get("houseAddress").contains(text) || l.id.equals(text))) {
                rows.add(l);
            }
        }
        return page(rows, Math.max(number(Forms.query(r, "page"), 0), 1) - 1,
                Math.max(1, number(Forms.query(r, "per"), 10)));
    }

    /** One page (0-based index) of contracts, newest first: pageNo = index + 1, totalPage at least 1. */
    private Map<String, Object> page(List<State.Loan> loans, int index, int per) {
        loans.sort((x, y) -> x.createDate.equals(y.createDate) ? Integer.parseInt(y.id) - Integer.parseInt(x.id)
                : y.createDate.compareTo(x.createDate));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = index * per; i < Math.min(loans.size(), (index + 1) * per); i++) {
            State.Loan l = loans.get(i);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", l.get("userName"));
            row.put("mobile", l.get("userCellphone"));
            row.put("loanId", l.id);
            row.put("createDate", l.createDate);
            row.put("stateCN", STATE_CN.get(l.applyState));
            row.put("applyState", l.applyState);
            row.put("url", "https://store.lender.example/page/loan/"
                    + Base64.getEncoder().encodeToString(l.id.getBytes(StandardCharsets.UTF_8)) + "/complete");
            row.put("address", l.get("province") + l.get("city") + l.get("town") + l.get("houseAddress"));
            row.put("overDueDay", l.overDueDay);
            row.put("isRead", l.isRead);
            row.put("isUpdate", EDITABLE.contains(l.applyState));
            rows.add(row);
        }
        Map<String, Object> contracts = new LinkedHashMap<>();
        contracts.put("pageNo", index + 1);
        contracts.put("totalPage", Math.max(1, (loans.size() + per - 1) / per));
        contracts.put("pageSize", per);
        contracts.put("totalCount", loans.size());
        contracts.put("contracts", rows);
        Map<String, Object> reply = reply(true, "");
        reply.put("token", "");
        reply.put("contracts", contracts);
        return reply;
    }

    /** Addresses of the store's earlier renting contracts that contain the typed text, with their agency papers. */
    private Map<String, Object> linkedAddress(State.Account a, String address) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (State.Loan l : state.loans.values()) {
            State.Account owner = state.accountById(l.salesmanId);
            if (l.kind.equals("renting") && owner != null && owner.storeId.equals(a.storeId) && !isEmpty(address)
                    && l.get("houseAddress").contains(address)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", l.id);
                m.put("creater", l.get("agentName"));
                m.put("createDate", l.createDate);
                m.put("modifiedProps", "");
                m.put("region", l.get("province") + "," + l.get("city") + "," + l.get("town"));
                m.put("regionName", l.get("province") + l.get("city") + l.get("town"));
                m.put("address", l.get("houseAddress"));
                m.put("leaseType", l.get("rentType"));
                for (String field : AGENCY) {
                    m.put(field, l.get(field));
                }
                result.add(m);
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("result", result);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("retCode", "0000");
        reply.put("retMsg", "成功");
        reply.put("body", body);
        return reply;
    }

    /** Tab dots: whether a contract in each tab's states is unread. */
    private Map<String, Object> contractState(State.Account a) {
        Map<String, Object> flags = new LinkedHashMap<>();
        flags.put("throughStateCount", unread(a, THROUGH));
        flags.put("supplyStateCount", unread(a, SUPPLY));
        flags.put("auditStateCount", unread(a, AUDIT));
        Map<String, Object> reply = reply(true, "");
        reply.put("contractCounts", Collections.singletonMap("contractCounts", flags));
        return reply;
    }

    private boolean unread(State.Account a, List<String> states) {
        for (State.Loan l : state.loans.values()) {
            if (l.salesmanId.equals(a.id) && states.contains(l.applyState) && !l.isRead) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> permissions(State.Account a) {
        Map<String, Object> reply = reply(true, "");
        reply.put("result", Collections.singletonMap("isUploadLeaseContract", a.isUploadLeaseContract));
        return reply;
    }

    // ---- helpers ----

    private static Map<String, Object> reply(boolean status, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", status);
        reply.put("message", message);
        return reply;
    }

    private static boolean validPassword(String password) {
        return password != null && password.matches("(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{8,16}");
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static int number(String text, int otherwise) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static double amount(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
