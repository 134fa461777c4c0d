/*
 * Turns natural-language requests into local commands through a chat model service. Each request
 * posts a template offering two tools, linux and windows, each taking a command list, together
 * with the full conversation history. Reply text goes to the consumer, and each tool call whose
 * command the confirm predicate approves runs as a local process, with its output shown and
 * appended to the history. IO or interrupt failures get one retry that resends the history, after
 * which the error is reported and recorded.
 */
package top.elvavia.lyMbl.shell;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class SystemShell {

    /**
     * Request template parsed once; each request clones it and replaces its messages with the
     * shared history, so the template's own message is not sent.
     */
    protected final JSONObject meta;

    protected final CloseableHttpClient httpClient;

    /**
     * Built from the lyMbl.model.url system property with id, sk and type=shell_command as query
     * values.
     */
    protected final URI modelURI;

    /**
     * Conversation history shared by every request on this instance; user requests and command
     * results are appended and never removed here.
     */
    protected final JSONArray messages = new JSONArray();

    /** Asked before each command that the model sends back runs; false skips it. */
    protected final Predicate<List<String>> confirm;

    public SystemShell(CloseableHttpClient httpClient, String sk, String id, Predicate<List<String>> confirm) {
        this.httpClient = httpClient;
        this.confirm = confirm;
        modelURI = URI.create(System.getProperty("lyMbl.model.url", "https://api.codebook.example:8081") + "/api/chat/?id=" + id + "&sk=" + sk + "&type=shell_command");
        meta = JSONObject.parseObject("{\n" +
                "    \"model\": \"model02\",\n" +
                "    \"messages\": [\n" +
                "        {\n" +
                "            \"role\": \"user\",\n" +
                "            \"content\": \"Printing \\\"Welcome to use lyMbl Shell to simplify your command-line operations\\\" to the terminal\"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"stream\": false,\n" +
                "    \"tools\": [\n" +
                "        {\n" +
                "            \"type\": \"function\",\n" +
                "            \"function\": {\n" +
                "                \"name\": \"linux\",\n" +
                "                \"description\": \"Execute a Linux command\", \"parameters\": {\n" +
                "                    \"properties\": {\n" +
                "                        \"command\": {\n" +
                "                            \"type\": \"list\",\n" +
                "                            \"description\": \"This is the command to be called, which can only take all the parameters of one command, starting with '/bin/sh'\"\n" +
                "                        }\n" +
                "                    }\n" +
                "                }\n" +
                "            }\n" +
                "        },\n" +
                "        {\n" +
                "            \"type\": \"function\",\n" +
                "            \"function\": {\n" +
                "                \"name\": \"windows\",\n" +
                "                \"description\": \"Execute a Windows command\", \"parameters\": {\n" +
                "                    \"properties\": {\n" +
                "                        \"command\": {\n" +
                "                            \"type\": \"list\",\n" +
                "                            \"description\": \"This is the command to be called, which can only take all the parameters of one command\"\n" +
                "                        }\n" +
                "                    }\n" +
                "                }\n" +
                "            }\n" +
                "        }\n" +
                "    ]\n" +
                "}");
    }

    /**
     * Appends a user entry and returns the history array itself, not a copy.
     */
    public JSONArray createMessage(String humanCommand) {
        final JSONObject jsonObject = messages.addObject();
        jsonObject.put("role", "user");
        jsonObject.put("content", humanCommand);
        return messages;
    }

    /**
     * Records a command result or error as an assistant entry so the next request carries it.
     */
    public void save(String res) {
        final JSONObject jsonObject = messages.addObject();
        jsonObject.put("role", "assistant");
        jsonObject.put("content", res);
    }

    public void executeHumanCommand(String humanCommand, Charset charset, Consumer<String> consumer, Consumer<String> error) {
        executeHumanCommand(humanCommand, charset, consumer, error, true);
    }

    /**
     * needCheck marks a first attempt: true appends the request and allows one retry on failure,
     * false resends the history unchanged and records the error instead.
     */
    public void executeHumanCommand(String humanCommand, Charset charset, Consumer<String> consumer, Consumer<String> error, boolean needCheck) {
        final JSONObject clone = meta.clone();
        // On a retry the request is already in the history from the first attempt, so it is not
        // added twice.
        clone.put("messages", needCheck ? createMessage(humanCommand) : messages);
        HttpPost httpPost = new HttpPost(modelURI);
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setEntity(new StringEntity(clone.toString(), ContentType.APPLICATION_JSON));
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            int statusCode = response.getStatusLine().getStatusCode();
            String body = EntityUtils.toString(response.getEntity());
            // A non-200 reply reports the status and body and records nothing.
            if (statusCode != HttpStatus.SC_OK) {
                error.accept("Error" + statusCode + "，无法链接到您的模型服务，因此无法处理您的人类语言，您可以直接调用 executeCommand 来执行命令！\n----\n" + body);
                return;
            }
            final JSONObject jsonObject = JSONObject.parseObject(body);
            if (jsonObject == null) {
                error.accept("无法实现您想要的功能哎! " + body);
                return;
            }
            final JSONObject message = jsonObject.getJSONObject("message");
            if (message == null) {
                error.accept("无法实现您想要的功能哎!");
                return;
            }
            // Literal backslash-n pairs become real newlines; this text is shown but not added to
            // the history.
            if (message.getString("content") != null) {
                message.put("content", message.getString("content").replace("\\n", "\n"));
                consumer.accept(message.getString("content"));
            }
            final JSONArray toolCalls = message.getJSONArray("tool_calls");
            if (toolCalls != null) {
                for (Object obj : toolCalls) {
                    final JSONObject function = ((JSONObject) obj).getJSONObject("function");
                    if (function == null) {
                        continue;
                    }
                    // The command list comes from arguments.command; a missing array skips the
                    // call.
                    final JSONArray jsonArray = function.getJSONObject("arguments").getJSONArray("command");
                    final List<String> command = jsonArray == null ? null : jsonArray.toJavaList(String.class);
                    // Each call is confirmed separately; a declined one produces no output and no
                    // history entry.
                    if (command != null && confirm.test(command)) {
                        final String res = executeCommand(command, charset);
                        consumer.accept(res);
                        // Saving the output lets the model see the result on the next request.
                        save(res);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            if (needCheck) {
                error.accept("执行命令出现了错误，我正在尝试修复，请稍等\n--错误信息--\n" + e.getMessage());
                // The retry passes false, so a second failure lands in the else branch and no
                // further request is made: at most two requests per call.
                executeHumanCommand(humanCommand, charset, consumer, error, false);
            } else {
                error.accept(e.getMessage());
                save(e.getMessage());
            }
        }
    }

    /**
     * Runs the list directly as a process, so shell syntax works only if the first element is a
     * shell; stderr is merged in, each line gets a newline and the exit code ends the text, so one
     * line ok with exit 0 gives "ok\nExit Code: 0".
     */
    public String executeCommand(List<String> command, Charset charset) throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder();
        // command 是要执行的命令及其参数
        processBuilder.command(command);
        // 将 error 重定向到 output 一起返回
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        StringBuilder output = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), charset))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
        }

        // Waiting only after reading to end of stream keeps the process from blocking on a full
        // output pipe.
        int exitCode = process.waitFor();
        output.append("Exit Code: ").append(exitCode);

        return output.toString();
    }
}
