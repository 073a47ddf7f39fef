/*
 * Runs the app's console session as a single JUnit test, so Robolectric builds the Android sandbox
 * before any command runs. The test launches the app through Host and prints its first screen. It
 * then reads standard input line by line, passes each line to run, and after every command prints
 * the new events and the screen. A command that throws prints only its error and the session goes
 * on; reaching the end of input or typing quit ends it.
 */
package com.quavedor.haoxue_gaokao.host;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start command: the app under Robolectric with the console as its screen and keyboard. It
 * reads one command a line from standard input and prints the screen after each (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsoleHost {

    public static void main(String[] args) {
        // The runner is started on this class itself, so the test method runs inside the sandbox;
        // the exit code is 0 only when that test passed.
        Result result = new JUnitCore().run(ConsoleHost.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @org.junit.BeforeClass
    public static void startBackend() {
        System.out.println("backend: " + Host.backend().apiUrl());
    }

    @Test
    public void console() throws Exception {
        Host host = new Host().launch();
        report(host, host.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            // A limit of 3 keeps spaces in the last word: "type search hello world" gives the key
            // "search" and the text "hello world".
            String[] words = line.split("\\s+", 3);
            try {
                // run returns false only for quit; any other outcome, including an error, goes on
                // to print the screen again.
                if (!run(host, words, line)) break;
            } catch (Throwable e) {
                // String.valueOf turns a null message into "null"; only its first line is printed.
                System.out.println("error: " + String.valueOf(e.getMessage()).split("\n")[0]);
            }
            report(host, host.screen());
        }
    }

    private static boolean run(Host host, String[] words, String line) throws Exception {
        switch (words[0]) {
            case "quit":
                return false;
            case "screen":
                break;
            case "tap":
                // The key is the rest of the line, so a text key may contain spaces, as in "tap
                // Log in".
                host.tap(line.substring(4).trim());
                break;
            case "longpress":
                host.longPress(line.substring(10).trim());
                break;
            case "type":
                // With no text given, the field is set to "".
                host.type(words[1], words.length > 2 ? words[2] : "");
                break;
            case "key":
                host.key(words[1], words[2]);
                break;
            case "swipe":
                host.swipe(words[1], words[2]);
                break;
            case "fragment":
                host.attach(words[1], words[2]);
                break;
            case "back":
                host.back();
                break;
            case "launch":
                host.launch();
                break;
            case "pick":
                host.pick(new File(line.substring(5).trim()));
                break;
            case "broadcast": {
                String[] parts = line.split("\\s+");
                Intent intent = new Intent(parts[1]).setPackage(host.app().getPackageName());
                for (int i = 2; i < parts.length; i++) {
                    int eq = parts[i].indexOf('=');
                    // Each word after the action is name=value and becomes a string extra.
                    intent.putExtra(parts[i].substring(0, eq), parts[i].substring(eq + 1));
                }
                host.broadcast(intent);
                break;
            }
            case "shot":
                host.shot(new File(words[1]));
                break;
            case "wait":
                // Seconds may be fractional: "wait 1.5" passes 1500 ms on the app's clock. A bare
                // "wait" only settles.
                if (words.length > 1) host.waitFor((long) (Double.parseDouble(words[1]) * 1000));
                else host.settle();
                break;
            default:
                System.out.println("unknown command: " + words[0]);
        }
        return true;
    }

    private static void report(Host host, String screen) {
        // Events come before the screen. The screen text already ends in a newline, and the flush
        // lets a reader on a pipe see it before the next command is read.
        for (String event : host.events()) System.out.println(event);
        System.out.print(screen);
        System.out.flush();
    }
}
