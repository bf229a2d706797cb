package com.veltalia.online.standin;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

/**
 * In-memory state of the stand-in backend (stubs/server): stores, accounts, contracts, messages, issued codes and
 * tokens, feedback and uploaded files. Loaded from the small seed stubs/server/seed.json (path overridable with
 * -Dstandin.seed); reset() of StandInServer loads it again.
 */
public final class State {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** A store (company): logo, the 提单方式 switch and the decoration terms offered. */
    public static final class Store {
        public String id, name, logoPath;
        public int width, height;
        public boolean supportDay;
        public List<String> supportMonth;
        public List<Map<String, String>> supportPayBack;
    }

    /** A salesman account: type "01" decoration, "02" renting, "" not yet decided (new registrations). */
    public static final class Account {
        public String id, cellphone, password, name, title, type, userLeval, boss, idCard, storeId;
        public boolean isSeal, isUploadLeaseContract, enable;
    }

    /** A contract: kind "decoration"/"renting", its state, and the ContractBean text fields by name. */
    public static final class Loan {
        public String id, kind, salesmanId, applyState, createDate;
        public boolean isRead;
        public int overDueDay, daysAgo;
        public Map<String, String> fields = new LinkedHashMap<>();
        public List<String> attach = new ArrayList<>();

        public String get(String field) {
            String value = fields.get(field);
            return value == null ? "" : value;
        }
    }

    /** A message sent to a store. */
    public static final class Message {
        public String id, storeId, title, context, createDate;
        public boolean isRead;
        public int daysAgo;
    }

    /** The seed file's shape. */
    private static final class Seed {
        List<Store> stores;
        List<Account> accounts;
        List<Loan> loans;
        List<Message> messages;
        List<String> images;
        String image;
    }

    final Map<String, Store> stores = new LinkedHashMap<>();
    /** Accounts by cellphone. */
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Loan> loans = new LinkedHashMap<>();
    final Map<String, Message> messages = new LinkedHashMap<>();
    /** Unused verification codes by phone. */
    final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Login tokens: token to account id. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Issued upload tokens. */
    final List<String> uploadTokens = new ArrayList<>();
    final List<Map<String, String>> feedback = new ArrayList<>();
    /** Uploaded and seed files by key (path without the leading "/"). */
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    int nextId;

    static State seed() {
        State state = new State();
        state.load();
        return state;
    }

    synchronized void load() {
        Seed seed;
        try (Reader in = new FileReader(System.getProperty("standin.seed", "stubs/server/seed.json"))) {
            seed = new Gson().fromJson(in, Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in seed not readable", e);
        }
        stores.clear();
        accounts.clear();
        loans.clear();
        messages.clear();
        codes.clear();
        tokens.clear();
        uploadTokens.clear();
        feedback.clear();
        uploads.clear();
        nextId = 1000;
        for (Store store : seed.stores) {
            stores.put(store.id, store);
        }
        for (Account account : seed.accounts) {
            accounts.put(account.cellphone, account);
        }
        for (Loan loan : seed.loans) {
            loan.id = newId();
            loan.createDate = LocalDateTime.now().minusDays(loan.daysAgo).format(TIME);
            loans.put(loan.id, loan);
        }
        for (Message message : seed.messages) {
            message.id = newId();
            message.createDate = LocalDateTime.now().minusDays(message.daysAgo).format(TIME);
            messages.put(message.id, message);
        }
        byte[] image = Base64.getDecoder().decode(seed.image);
        for (String path : seed.images) {
            uploads.put(key(path), image);
        }
    }

    String newId() {
        return String.valueOf(++nextId);
    }

    Account accountById(String id) {
        for (Account account : accounts.values()) {
            if (account.id.equals(id)) {
                return account;
            }
        }
        return null;
    }

    /** A stored path ("/key", "//key?imageView2/...") as the upload key. */
    static String key(String path) {
        int query = path.indexOf('?');
        return (query < 0 ? path : path.substring(0, query)).replaceFirst("^/+", "");
    }
}
