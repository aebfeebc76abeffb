// Stands in for the weather feed server, which can't be had here. A single-file JDK program:
//
//     java stubs/WeatherFeed.java PORT READINGS_FILE
//
// serves GET /weatherData on 127.0.0.1:PORT, logs each request's query and answers the JSON that
// CurrentWeather reads, built from READINGS_FILE on every request. The file holds one reading a
// line, oldest first: "speed angle temperature humidity" (knots, degrees, °C, %). The last line
// gives the current values; the speeds before it make the wind spark line (the widget appends
// the current one itself) and every line's temperature and humidity make theirs. With no reading
// the answer is {"valid":false}.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class WeatherFeed {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path readingsFile = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/weatherData", exchange -> {
            System.out.println("GET /weatherData?" + exchange.getRequestURI().getQuery());
            int status = 200;
            String body;
            try {
                body = json(Files.readAllLines(readingsFile));
            } catch (IOException | RuntimeException e) {
                status = 500;
                body = e.toString();
                System.out.println("  " + body);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Weather feed on http://127.0.0.1:" + port + "/weatherData, readings from " + readingsFile);
    }

    static String json(List<String> lines) {
        List<String[]> readings = lines.stream()
                .map(String::trim)
                .filter(line -> !line.isEmpty())
                .map(line -> line.split("\\s+"))
                .collect(Collectors.toList());
        for (String[] reading : readings) {
            if (reading.length != 4 || !Arrays.stream(reading).allMatch(value -> value.matches("-?\\d+(\\.\\d+)?"))) {
                throw new IllegalArgumentException("not four numbers \"speed angle temperature humidity\": " + String.join(" ", reading));
            }
        }
        if (readings.isEmpty()) {
            return "{\"valid\":false}";
        }
        String[] current = readings.get(readings.size() - 1);
        return "{\"valid\":true"
                + ",\"speed\":" + current[0]
                + ",\"angle\":" + current[1]
                + ",\"temperature\":" + current[2]
                + ",\"humidity\":" + current[3]
                + ",\"windSparkLineData\":" + column(readings.subList(0, readings.size() - 1), 0)
                + ",\"temperatureSparkLineData\":" + column(readings, 2)
                + ",\"humiditySparkLineData\":" + column(readings, 3)
                + "}";
    }

    static String column(List<String[]> readings, int index) {
        return readings.stream().map(reading -> reading[index]).collect(Collectors.joining(",", "[", "]"));
    }
}
