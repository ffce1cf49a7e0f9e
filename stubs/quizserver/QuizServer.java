// Stand-in for the quiz game's server (a game's server is not rebuilt): a small in-memory server on
// a loopback port that speaks the client's line protocol (fields joined by "||"). It keeps
// accounts, rooms, a game over a few built-in questions and statistics of what was played there.
// On its own: java -cp target/classes:<gson jar> quizserver.QuizServer [port]   (0 = a free port)
package quizserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class QuizServer {
    private static final String DELIMITER = "||";
    private static final int LANGUAGE_RU = 24;
    private static final int LANGUAGE_EN = 25;
    private static final int QUESTIONS_PER_GAME = 3;
    private static final int POINTS = 0, WINS = 1, ANSWERS = 2;

    private static final Question[] QUESTIONS = {
            new Question(1, LANGUAGE_EN, "What is the capital of France?", "Paris"),
            new Question(2, LANGUAGE_EN, "Which is the largest planet of the Solar System?", "Jupiter"),
            new Question(3, LANGUAGE_EN, "How many legs does a spider have?", "eight"),
            new Question(4, LANGUAGE_EN, "Who wrote Hamlet?", "Shakespeare"),
            new Question(5, LANGUAGE_EN, "Which city is called the Big Apple?", "New York"),
            new Question(101, LANGUAGE_RU, "Столица России?", "Москва"),
            new Question(102, LANGUAGE_RU, "Самая длинная река Европы?", "Волга"),
            new Question(103, LANGUAGE_RU, "Кто написал роман «Война и мир»?", "Толстой"),
            new Question(104, LANGUAGE_RU, "Сколько дней в високосном году?", "366"),
    };

    private final ServerSocket serverSocket;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Room> rooms = new ArrayList<>();
    private final List<String[]> suggestedQuestions = new ArrayList<>();
    private final Gson gson = new Gson();
    private final Gson playerInfoGson = new GsonBuilder().setDateFormat("dd.MM.yyyy HH:mm:ss").create();
    // a player who enters a room gets the game after this pause, once the game screen is open
    private long welcomeDelayMs = 1000;

    public QuizServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        rooms.add(new Room(1, LANGUAGE_EN, 8));
        rooms.add(new Room(2, LANGUAGE_RU, 8));
        rooms.add(new Room(3, LANGUAGE_EN, 2));
    }

    public static void main(String[] args) throws IOException {
        QuizServer server = new QuizServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("Quiz stand-in server on 127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void setWelcomeDelay(long ms) {
        welcomeDelayMs = ms;
    }

    public QuizServer start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Connection connection = new Connection(serverSocket.accept());
                    connections.add(connection);
                    new Thread(connection, "quiz-connection").start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "quiz-acceptor");
        acceptor.start();
        return this;
    }

    /** Closes every client's connection, as a server restart would; the accounts stay. */
    public void dropConnections() {
        for (Connection connection : connections) {
            connection.close();
        }
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        dropConnections();
        timer.shutdownNow();
    }

    /** Fields are split as the client splits them: an empty field vanishes and the line falls short. */
    private synchronized void handle(Connection c, String line) {
        String[] f = line.split("\\|+");
        int command = Integer.parseInt(f[0]);
        switch (command) {
            case 3: login(c, f[1], f[2]); return;
            case 11: register(c, f[1], f[2], f[3]); return;
            case 15: c.send(19, findByEmail(f[1]) != null ? 17 : 16); return;
            case 53: registerFast(c, f[1]); return;
            case 10: return;
        }
        if (c.account == null) {
            return;
        }
        switch (command) {
            case 7: message(c, line.substring(line.indexOf(DELIMITER) + DELIMITER.length())); break;
            case 23: enterGame(c, Integer.parseInt(f[1])); break;
            case 43: leaveRoom(c); break;
            case 49: c.account.password = f[1]; c.send(50); break;
            case 58: roomsList(c); break;
            case 63: roomInfo(c, Integer.parseInt(f[1])); break;
            case 64: enterRoom(c, Integer.parseInt(f[1])); break;
            case 62: c.send(62, gson.toJson(roomRanking(c.room))); break;
            case 56: break; // a bad question is accepted and needs no answer
            case 38: suggestedQuestions.add(new String[] {f[1], f[2], f[3]}); c.send(48); break;
            case 59: leaderboard(c, f[1], f[2]); break;
            case 60: hallOfFame(c, Integer.parseInt(f[1])); break;
            case 69: playerInfo(c, f[1]); break;
            case 61: updatePlayer(c, f[1]); break;
        }
    }

    // ---- accounts ----

    private Account find(String login) {
        for (Account a : accounts) {
            if (a.login.equalsIgnoreCase(login)) {
                return a;
            }
        }
        return null;
    }

    private Account findByEmail(String email) {
        for (Account a : accounts) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private void login(Connection c, String login, String password) {
        Account account = find(login);
        if (account == null || !account.password.equals(password)) {
            c.send(4, 21, login);
            return;
        }
        for (Connection older : connections) {
            if (older != c && older.account == account) {
                leaveRoom(older);
                older.account = null;
                older.send(44);
            }
        }
        c.account = account;
        account.lastDate = new Date();
        c.send(4, 22, account.login);
    }

    private void register(Connection c, String login, String password, String email) {
        if (find(login) != null) {
            c.send(18, 14);
        } else if (findByEmail(email) != null) {
            c.send(18, 13);
        } else {
            accounts.add(new Account(login, password, email, 0));
            c.send(18, 12);
        }
    }

    private void registerFast(Connection c, String wanted) {
        String login = wanted;
        for (int n = 1; find(login) != null; n++) {
            login = wanted + n;
        }
        accounts.add(new Account(login, "guest", null, 1));
        c.send(54, login);
    }

    private void playerInfo(Connection c, String login) {
        Account a = find(login);
        if (a != null) {
            PlayerJson json = new PlayerJson(a.login, a.total(POINTS, -1, -1), 0);
            json.gravatarMail = a.gravatarMail;
            json.isDemo = a.isDemo;
            json.lastDate = a.lastDate;
            json.regDate = a.regDate;
            json.city = a.city;
            json.name = a.name;
            c.send(69, playerInfoGson.toJson(json));
        }
    }

    private void updatePlayer(Connection c, String json) {
        PlayerJson player = gson.fromJson(json, PlayerJson.class);
        if (player == null || player.login == null || !player.login.equalsIgnoreCase(c.account.login)) {
            c.send(61, 68);
            return;
        }
        c.account.name = player.name;
        c.account.city = player.city;
        c.account.gravatarMail = player.gravatarMail;
        c.send(61, 67);
    }

    // ---- rooms ----

    private Room room(int id) {
        for (Room r : rooms) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    private void roomsList(Connection c) {
        List<RoomJson> list = new ArrayList<>();
        for (Room r : rooms) {
            list.add(new RoomJson(r.id, r.language, r.players.size()));
        }
        c.send(58, gson.toJson(list));
    }

    private void roomInfo(Connection c, int roomId) {
        Room r = room(roomId);
        c.send(63, gson.toJson(r == null ? new ArrayList<PlayerJson>() : roomRanking(r)));
    }

    private void enterRoom(Connection c, int roomId) {
        Room r = room(roomId);
        if (r == null || (r.players.size() >= r.capacity && c.room != r)) {
            c.send(64, 66);
            return;
        }
        c.send(64, 65);
        enter(c, r);
    }

    private void enterGame(Connection c, int language) {
        for (Room r : rooms) {
            if (r.language == language && r.players.size() < r.capacity) {
                enter(c, r);
                return;
            }
        }
        Room r = new Room(rooms.size() + 1, language, 8);
        rooms.add(r);
        enter(c, r);
    }

    private void enter(final Connection c, final Room r) {
        if (c.room != r) {
            leaveRoom(c);
            c.room = r;
            r.players.add(c);
            r.gamePoints.put(c.account, 0);
        }
        timer.schedule(() -> welcome(c, r), welcomeDelayMs, TimeUnit.MILLISECONDS);
    }

    private synchronized void welcome(Connection c, Room r) {
        if (c.room != r) {
            return;
        }
        broadcast(r, 34, 31, c.account.login, "-", -1);
        sendPlayersLists(r);
        if (r.question == null) {
            newGame(r);
        } else {
            c.send(26, 30, r.question.text);
            c.send(35, r.tip());
        }
    }

    private void leaveRoom(Connection c) {
        Room r = c.room;
        if (r == null) {
            return;
        }
        c.room = null;
        r.players.remove(c);
        if (r.players.isEmpty()) {
            r.question = null;
        } else {
            broadcast(r, 34, 32, c.account.login, "-", -1);
            sendPlayersLists(r);
        }
    }

    // ---- the game ----

    private void newGame(Room r) {
        r.asked = 0;
        for (Connection p : r.players) {
            r.gamePoints.put(p.account, 0);
        }
        broadcast(r, 26, 27, "-");
        nextQuestion(r);
    }

    private void nextQuestion(Room r) {
        List<Question> list = new ArrayList<>();
        for (Question q : QUESTIONS) {
            if (q.language == r.language) {
                list.add(q);
            }
        }
        r.question = list.get(r.nextQuestion++ % list.size());
        r.revealed = 0;
        r.askedAt = System.currentTimeMillis();
        r.asked++;
        broadcast(r, 26, 30, r.question.text);
        broadcast(r, 35, r.tip());
    }

    private void message(Connection c, String text) {
        Room r = c.room;
        if (r == null || r.question == null) {
            return;
        }
        long interval = System.currentTimeMillis() - r.askedAt;
        String login = c.account.login;
        if (!text.trim().equalsIgnoreCase(r.question.answer)) {
            broadcast(r, 8, login, interval, text);
            if (r.revealed < r.question.letters()) {
                r.revealed++;
                broadcast(r, 35, r.tip());
            }
            return;
        }
        broadcast(r, 34, 33, login, text.trim(), r.question.id);
        broadcast(r, 8, login, interval, text);
        r.gamePoints.merge(c.account, 1, Integer::sum);
        c.account.record(POINTS);
        c.account.record(ANSWERS);
        sendPlayersLists(r);
        if (r.asked < QUESTIONS_PER_GAME) {
            broadcast(r, 26, 29, "-");
            nextQuestion(r);
            return;
        }
        PlayerJson winner = roomRanking(r).get(0);
        find(winner.login).record(WINS);
        broadcast(r, 34, 45, winner.login, "-", -1);
        newGame(r);
    }

    /** The room's players by their points in this game, best first, each with its position. */
    private List<PlayerJson> roomRanking(Room r) {
        List<PlayerJson> list = new ArrayList<>();
        if (r != null) {
            for (Connection p : r.players) {
                list.add(new PlayerJson(p.account.login, r.gamePoints.getOrDefault(p.account, 0), 0));
            }
        }
        return ranked(list);
    }

    private static List<PlayerJson> ranked(List<PlayerJson> list) {
        list.sort(Comparator.comparingInt((PlayerJson p) -> -p.points).thenComparing(p -> p.login.toUpperCase()));
        for (int i = 0; i < list.size(); i++) {
            list.get(i).position = i + 1;
        }
        return list;
    }

    /** Each player gets the others, best first, then itself with its position in the room. */
    private void sendPlayersLists(Room r) {
        List<PlayerJson> ranking = roomRanking(r);
        for (Connection c : r.players) {
            List<Object> fields = new ArrayList<>();
            fields.add(9);
            fields.add(ranking.size() - 1);
            int points = r.gamePoints.getOrDefault(c.account, 0);
            int position = 1;
            for (PlayerJson p : ranking) {
                if (!p.login.equals(c.account.login)) {
                    fields.add(p.login);
                    fields.add(p.points);
                    position += p.points > points ? 1 : 0;
                }
            }
            fields.add(c.account.login);
            fields.add(points);
            fields.add(position);
            c.send(fields.toArray());
        }
    }

    private void broadcast(Room r, Object... fields) {
        for (Connection c : r.players) {
            c.send(fields);
        }
    }

    // ---- statistics ----

    /** procedure GET_<ALL|MONTH|YEAR>_TIME_<TOP|USER|VTOP|VUSER|QTOP|QUSER>, date 01.<month>.<year> */
    private void leaderboard(Connection c, String procedure, String date) {
        String[] p = procedure.split("_");
        String period = p[1];
        String kind = p[3];
        String[] d = date.split("\\.");
        int year = period.equals("ALL") ? -1 : Integer.parseInt(d[2]);
        int month = period.equals("MONTH") ? Integer.parseInt(d[1]) : -1;
        int criterion = kind.startsWith("V") ? WINS : kind.startsWith("Q") ? ANSWERS : POINTS;

        List<PlayerJson> ranking = new ArrayList<>();
        for (Account a : accounts) {
            PlayerJson player = new PlayerJson(a.login, a.total(criterion, year, month), 0);
            player.gravatarMail = a.gravatarMail;
            ranking.add(player);
        }
        ranked(ranking);
        int from = 0;
        if (kind.endsWith("USER")) {
            for (int i = 0; i < ranking.size(); i++) {
                if (ranking.get(i).login.equals(c.account.login)) {
                    from = Math.max(0, i - 5);
                }
            }
        }
        c.send(59, gson.toJson(ranking.subList(from, Math.min(ranking.size(), from + 10))));
    }

    /** Position 0: the year's best by points; 1-12: each month's best; months without points are left out. */
    private void hallOfFame(Connection c, int year) {
        List<PlayerJson> list = new ArrayList<>();
        for (int month = 0; month <= 12; month++) {
            PlayerJson best = null;
            for (Account a : accounts) {
                int points = a.total(POINTS, year, month == 0 ? -1 : month);
                if (points > 0 && (best == null || points > best.points)) {
                    best = new PlayerJson(a.login, points, month);
                    best.gravatarMail = a.gravatarMail;
                }
            }
            if (best != null) {
                list.add(best);
            }
        }
        c.send(60, gson.toJson(list));
    }

    // ---- data ----

    private static class Question {
        final int id;
        final int language;
        final String text;
        final String answer;

        Question(int id, int language, String text, String answer) {
            this.id = id;
            this.language = language;
            this.text = text;
            this.answer = answer;
        }

        int letters() {
            return answer.replace(" ", "").length();
        }
    }

    private static class Room {
        final int id;
        final int language;
        final int capacity;
        final List<Connection> players = new ArrayList<>();
        final Map<Account, Integer> gamePoints = new HashMap<>();
        Question question;
        int nextQuestion;
        int asked;
        int revealed;
        long askedAt;

        Room(int id, int language, int capacity) {
            this.id = id;
            this.language = language;
            this.capacity = capacity;
        }

        /** The answer with its first revealed letters shown, the others as '*', and "(n)" letters. */
        String tip() {
            StringBuilder tip = new StringBuilder();
            int shown = 0;
            for (char ch : question.answer.toCharArray()) {
                if (ch == ' ') {
                    tip.append(ch);
                } else {
                    tip.append(shown++ < revealed ? ch : '*');
                }
            }
            return tip + "(" + question.letters() + ")";
        }
    }

    private static class Account {
        final String login;
        final String email;
        final int isDemo;
        final Date regDate = new Date();
        final List<long[]> records = new ArrayList<>();
        String password;
        Date lastDate;
        String name;
        String city;
        String gravatarMail;

        Account(String login, String password, String email, int isDemo) {
            this.login = login;
            this.password = password;
            this.email = email;
            this.isDemo = isDemo;
            this.lastDate = regDate;
        }

        void record(int kind) {
            records.add(new long[] {kind, System.currentTimeMillis()});
        }

        /** How many records of a kind fall in the year and month given (-1: any). */
        int total(int kind, int year, int month) {
            int total = 0;
            Calendar calendar = Calendar.getInstance();
            for (long[] record : records) {
                calendar.setTimeInMillis(record[1]);
                if (record[0] == kind && (year == -1 || calendar.get(Calendar.YEAR) == year)
                        && (month == -1 || calendar.get(Calendar.MONTH) + 1 == month)) {
                    total++;
                }
            }
            return total;
        }
    }

    /** Gson's form of the client's Player: the field names are the JSON names. */
    private static class PlayerJson {
        String login;
        int points;
        int position;
        String gravatarMail;
        int isDemo;
        Date lastDate;
        Date regDate;
        String city;
        String name;

        PlayerJson(String login, int points, int position) {
            this.login = login;
            this.points = points;
            this.position = position;
        }
    }

    private static class RoomJson {
        final int id;
        final int language;
        final int playersCount;

        RoomJson(int id, int language, int playersCount) {
            this.id = id;
            this.language = language;
            this.playersCount = playersCount;
        }
    }

    private class Connection implements Runnable {
        private final Socket socket;
        private final PrintWriter out;
        Account account;
        Room room;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        /** One line of fields joined by the delimiter; a '|' inside a field would split it, so it goes. */
        void send(Object... fields) {
            StringBuilder line = new StringBuilder();
            for (Object field : fields) {
                if (line.length() > 0) {
                    line.append(DELIMITER);
                }
                line.append(String.valueOf(field).replace('|', '/'));
            }
            out.println(line);
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    try {
                        handle(this, line);
                    } catch (RuntimeException malformed) {
                        // a line the protocol does not know is dropped
                    }
                }
            } catch (IOException ignored) {
                // the connection is gone
            } finally {
                synchronized (QuizServer.this) {
                    leaveRoom(this);
                    connections.remove(this);
                }
                close();
            }
        }
    }
}
