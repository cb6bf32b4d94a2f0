// Stand-in for the app's login server (a sign-in service): POST /login and POST /logout, JSON in and out.
//   java stubs/LoginStub.java PORT [ACCOUNTS_FILE]     (the accounts file defaults to stubs/accounts.txt)
// /login answers "100" with a fresh token for a right username and password, "401" when a field is empty,
// "411" for an unknown username, "412" for a wrong password, and the account's own code (413 to 416) for an
// account that carries one. /logout answers "100" for a token that it issued, and the token is then spent.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginStub {
    private static final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> statusMessages =
            Map.of("413", "尚未啟用", "414", "帳號已到期", "415", "狀態未啟用", "416", "課程未啟用");

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/accounts.txt"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3 && !fields[0].startsWith("#")) accounts.put(fields[0], fields);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/login", LoginStub::login);
        server.createContext("/logout", LoginStub::logout);
        server.start();
        System.out.println("Login stand-in on port " + args[0] + " with " + accounts.size() + " accounts");
    }

    private static void login(HttpExchange exchange) throws IOException {
        Map<String, String> request = read(exchange);
        String username = request.getOrDefault("username", "");
        String password = request.getOrDefault("password", "");
        String[] account = accounts.get(username);
        if (username.isBlank() || password.isBlank()) {
            send(exchange, "401", "參數資料錯誤", null);
        } else if (account == null) {
            send(exchange, "411", "帳號錯誤", null);
        } else if (!account[1].equals(password)) {
            send(exchange, "412", "密碼錯誤", null);
        } else if (statusMessages.containsKey(account[2])) {
            send(exchange, account[2], statusMessages.get(account[2]), null);
        } else if (!account[2].equals("active")) {
            send(exchange, "415", "狀態未啟用", null);
        } else {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(exchange, "100", "登入成功", token);
        }
    }

    private static void logout(HttpExchange exchange) throws IOException {
        if (tokens.remove(read(exchange).getOrDefault("token", ""))) {
            send(exchange, "100", "登出成功", null);
        } else {
            send(exchange, "401", "參數資料錯誤", null);
        }
    }

    // Reads the flat JSON object of string fields that the app sends.
    private static Map<String, String> read(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new ConcurrentHashMap<>();
        Matcher matcher = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"").matcher(body);
        while (matcher.find()) fields.put(matcher.group(1), matcher.group(2).replaceAll("\\\\(.)", "$1"));
        return fields;
    }

    private static void send(HttpExchange exchange, String code, String message, String token) throws IOException {
        String json = "{\"code\":\"" + code + "\",\"msg\":\"" + message + "\""
                + (token == null ? "" : ",\"data\":{\"token\":\"" + token + "\"}") + "}";
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
