/*
 * Caches chat transcripts as Gson JSON files in the app's private "chats" directory, one file per
 * chat and logged-in user. makeFile builds the path from the chat id and the current user id taken
 * from PcClient. As a result, saveChat, getChat and deleteChat for the same chat under the same
 * user all reach the same file. onLogout wipes the whole directory.
 */
package com.dalveria.PureChat.util;

import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.models.ChatDetails;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class TranscriptCacheManager {


    /**
     * Throws FileNotFoundException when nothing has been saved for this chat under the current
     * user.
     */
    public static ChatDetails getChat(String targetId) throws FileNotFoundException {
        File file = makeFile(targetId, PcClient.getInstance().mChatServerCredentials.mUserId);
        Gson gson = new Gson();
        ChatDetails chatInfo;
        FileReader reader = new FileReader(file);
        chatInfo = gson.fromJson(reader, ChatDetails.class);

        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return chatInfo;
    }

    public static void saveChat(ChatDetails chat) {
        File file = makeFile(Integer.toString(chat.Id), PcClient.getInstance().mChatServerCredentials.mUserId);
        FileWriter writer = null;
        try {
            // Passing append false truncates the file, so each save replaces the whole earlier
            // transcript.
            writer = new FileWriter(file, false);
            Gson gson = new Gson();

            gson.toJson(chat, ChatDetails.class, writer);
        }catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(writer!=null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void deleteChat(ChatDetails chat) {
        File file = makeFile(Integer.toString(chat.Id), PcClient.getInstance().mChatServerCredentials.mUserId);
        file.delete();
    }

    public static void onLogout(){
        File path = new File(PureChat.getApplication().getFilesDir() + "" +
                File.separator + "chats");

        File[] files = path.listFiles();
        if(files!=null) {
            for (File f : files) {
                f.delete();
            }
        }

        // File.delete on a directory only succeeds once the directory is empty, which is why the
        // files are deleted first.
        path.delete();
    }



    private static File makeFile(String chatId, String userId) {
        // Example: chat 42 for user "u7" gives the file name "chat-42-u7".
        String fileName = "chat-" + chatId + "-" +userId;

        File path = new File(PureChat.getApplication().getFilesDir() + "" +
                File.separator + "chats");
        // mkdir returns false when the directory already exists. The result is ignored because the
        // directory is present either way.
        path.mkdir();

        return new File(path, fileName);
    }
}
