/** Stand-in for the vendor cloud SDK (replaces its account manager): sign-in, sign-out, messages and feedback. */
package com.ixritec.ralvitra;

import com.ixritec.ralvitra.CloudServer.Job;
import com.ixritec.ralvitra.CloudServer.Note;
import com.ixritec.ralvitra.CloudServer.Refusal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class AccountManager {

    /** Any non-empty account and password sign in; replies with a new token. */
    public void login(final String account, final String password, Callback<String> callback) {
        CloudServer.post(new Job<String>(callback, false) {
            @Override
            String serve() throws Refusal {
                if (account == null || account.isEmpty() || password == null || password.isEmpty()) {
                    throw new Refusal(CloudServer.CODE_BAD_REQUEST, "account and password required");
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                CloudServer.tokens.put(token, account);
                CloudServer.account = account;
                return token;
            }
        });
    }

    /** Signs out; the account's tokens stop working. */
    public void logout(Callback<Void> callback) {
        CloudServer.post(new Job<Void>(callback, true) {
            @Override
            Void serve() {
                Iterator<String> accounts = CloudServer.tokens.values().iterator();
                while (accounts.hasNext()) {
                    if (accounts.next().equals(CloudServer.account)) {
                        accounts.remove();
                    }
                }
                CloudServer.account = null;
                return null;
            }
        });
    }

    /** The texts of the messages of a type, oldest first; they count as read from now on. */
    public void getMessages(final String type, Callback<List<String>> callback) {
        CloudServer.post(new Job<List<String>>(callback, true) {
            @Override
            List<String> serve() {
                List<String> texts = new ArrayList<String>();
                for (Note note : CloudServer.notes) {
                    if (note.type.equals(type)) {
                        texts.add(note.text);
                        note.read = true;
                    }
                }
                return texts;
            }
        });
    }

    public void getUnreadCount(final String type, Callback<Integer> callback) {
        CloudServer.post(new Job<Integer>(callback, true) {
            @Override
            Integer serve() {
                int count = 0;
                for (Note note : CloudServer.notes) {
                    if (note.type.equals(type) && !note.read) {
                        count++;
                    }
                }
                return count;
            }
        });
    }

    public void sendFeedback(final String text, Callback<Void> callback) {
        CloudServer.post(new Job<Void>(callback, true) {
            @Override
            Void serve() throws Refusal {
                if (text == null || text.trim().isEmpty()) {
                    throw new Refusal(CloudServer.CODE_BAD_REQUEST, "feedback is empty");
                }
                CloudServer.feedback.add(text);
                return null;
            }
        });
    }
}
