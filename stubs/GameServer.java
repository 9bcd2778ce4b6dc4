import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game server, which these machines don't have: a plain server that
 * answers the client's requests as shared/PROTOCOL.md describes them (register, login, deal and
 * draw, keep-alive, game status, and the Deposit and Withdraw screens). It encodes and decodes with
 * the client's own Midlet codec. Deposits go through a billing stand-in that answers unpaid unless
 * a test calls setBillingPaid(true). Run: java GameServer PORT PATH [FILE] (port 0, or a taken one,
 * for any free one); it prints the port it listens on. With FILE it reads its accounts from that file
 * at the start and writes them back after each register, hand and Deposit or Withdraw screen;
 * without it (as in the tests) they stay in memory.
 */
public final class GameServer {
   private static final int[] PAYS = {0, 1, 2, 3, 4, 6, 9, 25, 50};
   private static final int FREE_COINS = 5000;
   private static final String TERMS = "Payments are handled by the operator.";

   private static boolean billingPaid = false;

   final Map<String, Account> accounts = new HashMap<String, Account>();
   final Random random = new Random();
   private HttpServer server;
   private int jackpot = 1000000;
   private String host;
   private File file;
   public volatile int keepAlives = 0;

   static final class Account implements Serializable {
      String name;
      String password;
      String mail;
      String phone;
      int next;
      int credit = FREE_COINS;
      int bet = 50;
      int mode = 0;
      int score = 0;
      int best = 0;
      int pendingAmount = 0;
      int[] cards = new int[5];
      List<Integer> deck = new ArrayList<Integer>();
   }

   public static void setBillingPaid(boolean paid) {
      billingPaid = paid;
   }

   public int start(int port, String path) throws IOException {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      host = "http://127.0.0.1:" + server.getAddress().getPort();
      server.createContext(path, exchange -> {
         String query = exchange.getRequestURI().getRawQuery();
         String body = "GET".equals(exchange.getRequestMethod()) ? query : new String(readAll(exchange.getRequestBody()), "ISO-8859-1");
         send(exchange, "text/plain", answer(parse(body)).getBytes("ISO-8859-1"));
      });
      server.createContext("/logo.png", exchange -> {
         ByteArrayOutputStream png = new ByteArrayOutputStream();
         ImageIO.write(new BufferedImage(64, 24, BufferedImage.TYPE_INT_RGB), "png", png);
         send(exchange, "image/png", png.toByteArray());
      });
      server.createContext("/terms.txt", exchange -> send(exchange, "text/plain", TERMS.getBytes("ISO-8859-1")));
      server.start();
      return server.getAddress().getPort();
   }

   public void stop() {
      server.stop(0);
   }

   private static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int n; (n = in.read(buffer)) > 0; ) {
         out.write(buffer, 0, n);
      }
      return out.toByteArray();
   }

   private static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(200, data.length);
      OutputStream out = exchange.getResponseBody();
      out.write(data);
      out.close();
   }

   private static Map<String, String> parse(String body) {
      Map<String, String> params = new HashMap<String, String>();
      if (body != null) {
         for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
               params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
         }
      }
      return params;
   }

   private static String decode(String key, String value) {
      return value == null ? null : Midlet.rc4Decode(Midlet.hashString(key), Midlet.urlDecode(value));
   }

   private static String encode(String key, String text) {
      return Midlet.rc4EncodeForUrl(Midlet.hashString(key), text);
   }

   private static String reply(String... fields) {
      StringBuilder out = new StringBuilder("F0|");
      for (String field : fields) {
         out.append(field).append('|');
      }
      return out.toString();
   }

   private String saved(String reply) throws IOException {
      if (file != null) {
         try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(accounts);
         }
      }
      return reply;
   }

   synchronized String answer(Map<String, String> p) throws IOException {
      String opcode = String.valueOf(p.get("opcode"));
      if (opcode.equals("0")) {
         keepAlives++;
         return reply("0", "");
      }
      if (opcode.equals("5")) {
         return saved(register(p));
      }
      Account account = accounts.get(String.valueOf(decode("username", p.get("username"))).toUpperCase());
      if (opcode.equals("6")) {
         if (account == null || !account.password.equals(decode("password" + account.password, p.get("hash")))) {
            return reply("11", "Unknown name or wrong password", "", "", "");
         }
         return reply("0", "", "", "", encode("gamedata" + account.password, status(account)));
      }
      boolean login = opcode.equals("8") || opcode.equals("10") || opcode.equals("20");
      if (account == null || !account.password.equals(decode("password", p.get("password")))) {
         return reply("10", "Unknown name or wrong password", "", "", "", "0", "0");
      }
      String key = login ? account.password : account.password + account.next;
      String expected = login ? account.password + account.name + p.get("version") + p.get("lang_id") : account.password + account.name;
      if (!expected.equals(decode(key, p.get("hash")))) {
         return reply("10", "Session expired, please log in again", "", "", "", "0", "0");
      }
      if (opcode.equals("8") || opcode.equals("2")) {
         return saved(play(account, login, p));
      }
      String query = opcode.endsWith("4") ? decode(key, p.get("query")) : Midlet.urlDecode(String.valueOf(p.get("query")));
      String body = screen(account, opcode, query.split("#", -1));
      int counter = login ? 1 + random.nextInt(1000) : account.next;
      account.next = counter + 1;
      return saved(reply("0", "", encode(account.password, "" + counter), "", encode(account.password + counter, body)));
   }

   private String register(Map<String, String> p) {
      String mail = decode("phonenum", p.get("mail"));
      String name = decode("username" + mail, p.get("username"));
      if (name == null || name.length() < 3) {
         return reply("10", "Registration data is not valid", "", "", "");
      }
      if (accounts.containsKey(name.toUpperCase())) {
         return reply("10", "This username is already taken", "", "", "");
      }
      Account account = new Account();
      account.name = name.toUpperCase();
      account.mail = mail;
      account.password = decode("password" + account.name, p.get("password"));
      account.phone = decode("number" + account.name, p.get("number"));
      accounts.put(account.name, account);
      return reply("0", "", "", "", "");
   }

   private String play(Account account, boolean login, Map<String, String> p) {
      int win = 0;
      int bonus = 0;
      if (!login) {
         String key = account.password + account.next;
         String holds = decode(key, p.get("change"));
         if (account.mode == 0) {
            int bet = Integer.parseInt(decode(key, p.get("bet")));
            if ((bet == 50 || bet == 100 || bet == 300 || bet == 500 || bet == 1000) && bet <= account.credit) {
               account.bet = bet;
               account.credit -= bet;
               jackpot += bet / 10;
               account.deck.clear();
               for (int card = 1; card <= 52; card++) {
                  account.deck.add(random.nextInt(account.deck.size() + 1), card);
               }
               for (int i = 0; i < 5; i++) {
                  account.cards[i] = account.deck.remove(0);
               }
               account.mode = 1;
            }
         } else if (holds.length() == 5) {
            for (int i = 0; i < 5; i++) {
               if (holds.charAt(i) == '1') {
                  account.cards[i] = account.deck.remove(0);
               }
            }
            win = score(account.cards);
            int payout = account.bet * (win < 9 ? PAYS[win] : 250);
            if (win == 9 && account.bet == 300) payout = 100000;
            if (win == 9 && account.bet == 500) payout = 400000;
            if (win == 9 && account.bet == 1000) {
               payout = jackpot;
               bonus = 1;
            }
            account.credit += payout;
            account.score += payout;
            account.best = Math.max(account.best, payout);
            account.mode = 0;
         }
      }
      if (account.cards[0] == 0) {
         for (int i = 0; i < 5; i++) {
            account.cards[i] = i * 13 + 1;
         }
      }
      String cards = "";
      for (int card : account.cards) {
         cards += card + ";";
      }
      String payload = account.credit + "#" + account.bet + "#" + cards + "#" + account.mode + "#" + win + "#";
      int counter = login ? 1 + random.nextInt(1000) : account.next;
      account.next = counter + 1;
      String shownJackpot = "" + jackpot / 100;
      jackpot = bonus == 1 ? 1000000 : jackpot;
      return reply("0", "", encode(account.password, "" + counter), "",
            encode(login ? account.password : account.password + counter, payload), shownJackpot, "" + bonus);
   }

   /** Jacks or better: 0 none, 1 jacks or better, 2 two pair ... 8 straight flush, 9 royal flush. */
   static int score(int[] cards) {
      int[] counts = new int[13];
      boolean flush = true;
      for (int card : cards) {
         counts[(card - 1) % 13]++;
         flush &= (card - 1) / 13 == (cards[0] - 1) / 13;
      }
      int pairs = 0, three = 0, four = 0, lowest = -1;
      for (int rank = 0; rank < 13; rank++) {
         pairs += counts[rank] == 2 ? 1 : 0;
         three += counts[rank] == 3 ? 1 : 0;
         four += counts[rank] == 4 ? 1 : 0;
         if (counts[rank] == 1 && lowest < 0) lowest = rank;
      }
      boolean royal = counts[0] == 1 && counts[9] == 1 && counts[10] == 1 && counts[11] == 1 && counts[12] == 1;
      boolean straight = royal || (pairs + three + four == 0 && lowest <= 8 && counts[lowest + 1] + counts[lowest + 2] + counts[lowest + 3] + counts[lowest + 4] == 4);
      if (straight && flush) return royal ? 9 : 8;
      if (four == 1) return 7;
      if (three == 1 && pairs == 1) return 6;
      if (flush) return 5;
      if (straight) return 4;
      if (three == 1) return 3;
      if (pairs == 2) return 2;
      for (int rank : new int[] {0, 10, 11, 12}) {
         if (counts[rank] == 2) return 1;
      }
      return 0;
   }

   private String status(Account account) {
      int position = 1;
      for (Account other : accounts.values()) {
         position += other.best > account.best ? 1 : 0;
      }
      return jackpot + "#" + account.credit + "#" + position + "#" + accounts.size() + "#" + account.best + "#" + account.score + "#1#";
   }

   /** The Deposit (prefix 1) and Withdraw (prefix 2) screens: open, pick, answer, confirm. */
   private String screen(Account account, String opcode, String[] query) {
      String prefix = opcode.substring(0, 1);
      boolean deposit = prefix.equals("1");
      switch (opcode.charAt(1)) {
         case '0':
            return deposit ? "#11#2#Bank transfer#Voucher#" : "#21#2#Bank transfer#Voucher#";
         case '2':
            // The Deposit form has the operator's image first, the Withdraw form after the amount.
            String image = "Operator#" + host + "/logo.png#2#2#0#0#";
            return "#" + prefix + "3#4#" + (deposit ? image : "") + "Balance#" + cents(account.credit) + "#1#0#0#0#Amount in cents##0#1#2#6#"
                  + (deposit ? "" : image) + "Terms#" + host + "/terms.txt#3#2#0#0#";
         case '4':
            int field = deposit ? 5 : 4;
            int amount = query.length > field + 1 && query[field].length() > 0 ? Integer.parseInt(query[field]) : 0;
            if (amount == 0 || (!deposit && amount > account.credit)) {
               return "#" + prefix + "5#0#0#The amount " + cents(amount) + " is not allowed, please change it.#";
            }
            account.pendingAmount = amount;
            return "#" + prefix + "5#1#1#" + (deposit ? "Deposit " : "Withdraw ") + cents(amount) + "? Press a key to confirm.#";
         default:
            amount = account.pendingAmount;
            account.pendingAmount = 0;
            if (deposit && !billingPaid) {
               return "#15#1#0#The payment of " + cents(amount) + " was not paid. Balance " + cents(account.credit) + "#";
            }
            account.credit += deposit ? amount : -amount;
            return "#" + prefix + "5#1#0#Done: " + cents(amount) + ". Balance " + cents(account.credit) + "#";
      }
   }

   private static String cents(int amount) {
      return amount / 100 + "." + (amount % 100 < 10 ? "0" : "") + amount % 100;
   }

   @SuppressWarnings("unchecked")
   public static void main(String[] args) throws IOException, ClassNotFoundException {
      String path = args.length > 1 ? args[1] : "/phone1/process";
      GameServer game = new GameServer();
      game.file = args.length > 2 ? new File(args[2]) : null;
      if (game.file != null && game.file.exists()) {
         try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(game.file))) {
            game.accounts.putAll((Map<String, Account>) in.readObject());
         }
      }
      int port;
      try {
         port = game.start(Integer.parseInt(args[0]), path);
      } catch (BindException taken) {
         port = game.start(0, path);
      }
      System.out.println(port);
      System.out.flush();
   }
}
