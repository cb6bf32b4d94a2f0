// Stand-in for the DeepSeek chat API (POST /chat/completions), for runs and tests on this machine.
// It is not a language model: every answer is worked out from the request by a few plain rules.
//   java stubs/DeepSeekStub.java PORT
// A grammar request (its system prompt asks for "explanation_zh") gets JSON with the sentence corrected
// (capital first letter, a lone "i" as "I", end punctuation) and a Chinese note of what changed; a
// translation request (its system prompt says "Translate") gets the text back marked as a translation;
// any other request gets a short reply that picks up the user's last sentence and asks a question back.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeepSeekStub {
    /**
     * Messages are found only when "role" comes directly before "content" with no spaces; other
     * valid JSON layouts leave system and lastUser empty, where the real API would parse them.
     */
    private static final Pattern MESSAGE =
            Pattern.compile("\"role\":\"(\\w+)\",\"content\":\"((?:\\\\.|[^\"\\\\])*)\"");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/chat/completions", DeepSeekStub::handle);
        server.start();
        System.out.println("DeepSeek stand-in on port " + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any value after "Bearer " passes here, whereas the DeepSeek API checks the key itself.
        if (!"POST".equals(exchange.getRequestMethod()) || authorization == null || !authorization.startsWith("Bearer ")) {
            send(exchange, 401, "{\"error\":{\"message\":\"Authentication Fails\"}}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String system = "";
        String lastUser = "";
        Matcher matcher = MESSAGE.matcher(body);
        while (matcher.find()) {
            String content = unescape(matcher.group(2));
            if (matcher.group(1).equals("system")) system = content;
            if (matcher.group(1).equals("user")) lastUser = content;
        }
        String answer;
        if (system.contains("explanation_zh")) {
            answer = correct(lastUser.trim());
        } else if (system.contains("Translate")) {
            answer = "（中文翻譯）" + lastUser;
        } else {
            answer = reply(lastUser.trim());
        }
        // The answer lacks the "created" and "usage" fields of DeepSeek's responses, always names
        // deepseek-chat whatever model was asked for, and ignores "stream", which the real API
        // answers with an event stream.
        send(exchange, 200, "{\"id\":\"stub\",\"object\":\"chat.completion\",\"model\":\"deepseek-chat\",\"choices\":[{\"index\":0,"
                + "\"message\":{\"role\":\"assistant\",\"content\":\"" + escape(answer) + "\"},\"finish_reason\":\"stop\"}]}");
    }

    private static String correct(String sentence) {
        List<String> notes = new ArrayList<>();
        String corrected = sentence.replaceAll("\\s+", " ");
        String withCapitalI = corrected.replaceAll("\\bi\\b", "I");
        if (!withCapitalI.equals(corrected)) {
            corrected = withCapitalI;
            notes.add("代名詞「I」必須大寫。");
        }
        if (!corrected.isEmpty() && Character.isLowerCase(corrected.charAt(0))) {
            corrected = Character.toUpperCase(corrected.charAt(0)) + corrected.substring(1);
            notes.add("句首字母要大寫。");
        }
        if (!corrected.isEmpty() && !corrected.matches("(?s).*[.?!]$")) {
            corrected += corrected.matches("(?i)(what|where|when|why|who|how|do|does|did|can|are|is)\\b.*") ? "?" : ".";
            notes.add("句尾要加上標點符號。");
        }
        return "{\"corrected\": \"" + escape(corrected) + "\", \"explanation_zh\": \"" + escape(String.join("", notes)) + "\"}";
    }

    private static String reply(String said) {
        String[] sentences = said.split("(?<=[.?!])\\s+");
        String last = sentences[sentences.length - 1].replaceAll("[.?!]+$", "");
        if (last.isEmpty()) return "I'm listening. What would you like to talk about?";
        if (said.endsWith("?")) return "Good question: \"" + last + "\". What do you think about it?";
        return "You said \"" + last + "\". That's interesting! Can you tell me more about it?";
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char next = text.charAt(++i);
            switch (next) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(next);
            }
        }
        return out.toString();
    }

    static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c == '\n') out.append("\\n");
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
