package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import top.elvavia.lyMbl.shell.Main;

/**
 * Stand-in for the chat platform that hosts the command entry: each line of standard input is one
 * call, "alias TAB command TAB args...", whose Main.run answer is printed; Main.close() runs at the
 * end of input.
 */
public final class ChatHost {
    private ChatHost() {
    }

    public static void main(String[] args) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            if (fields.length < 2) {
                System.out.println("用法：alias<TAB>command<TAB>args...");
                continue;
            }
            System.out.println(Main.run(fields[0], fields[1], Arrays.copyOfRange(fields, 2, fields.length)));
        }
        Main.close();
    }
}
