/*
 * Asks each Station-Z content provider in turn for the current online room and turns the first
 * valid reply into a Room. For each index, an authority from StationCloud.AUTHORITIES is tried
 * only after StationCloud.trusted accepts it together with the package at the same index in
 * StationCloud.PACKAGES. Its "online" call returns a Bundle whose keys Room reads. A failure from
 * one provider is logged and the next one is tried, and null means no provider reported a room.
 */
package br.com.quatenor.cloud;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lê a sala online do Station-Z pelo ContentProvider.
 */
public final class StationOnline {

    private StationOnline() {}

    public static final class Room {
        public final String myIp;
        public final String hostIp;
        public final boolean isHost;
        public final List<String> peers;
        public final String name;
        /** Jogo que abriu a sala. */
        public final String roomGame;

        Room(Bundle b) {
            myIp = b.getString("my_ip");
            hostIp = b.getString("host_ip");
            isHost = b.getBoolean("is_host", false);
            String[] p = b.getStringArray("peers");
            // A missing "peers" array gives an empty list, so peers is never null and peersCsv
            // then returns "".
            peers = p == null ? Collections.emptyList()
                    : Collections.unmodifiableList(Arrays.asList(p));
            name = b.getString("name");
            roomGame = b.getString("room_game");
        }

        public String peersCsv() {
            StringBuilder sb = new StringBuilder();
            for (String peer : peers) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(peer);
            }
            return sb.toString();
        }

        /** true quando a sala foi aberta para OUTRO jogo. */
        public boolean isForOtherGame(String runningPackage) {
            // Sem roomGame não dá pra distinguir, então não invalida a sala.
            return roomGame != null && !roomGame.equals(runningPackage);
        }
    }

    /** Host/peers da sala segundo o Station-Z, ou {@code null} se fora de uma sala. */
    public static Room room(Context context) {
        for (int i = 0; i < StationCloud.AUTHORITIES.length; i++) {
            String authority = StationCloud.AUTHORITIES[i];
            if (!StationCloud.trusted(context, authority, StationCloud.PACKAGES[i])) {
                continue;
            }
            ContentProviderClient client = context.getContentResolver()
                    .acquireUnstableContentProviderClient(authority);
            if (client == null) {
                continue;
            }
            try {
                Bundle b = client.call(authority, "online", null, new Bundle());
                // A reply counts only when in_room is true and my_ip is present; otherwise the
                // loop moves on to the next authority.
                if (b != null && b.getBoolean("in_room", false) && b.getString("my_ip") != null) {
                    return new Room(b);
                }
            } catch (SecurityException e) {
                // A SecurityException gets its own log message but, like any other error, only
                // skips to the next authority.
                Log.i(StationCloud.TAG, "jogo não liberado no Station-Z (" + authority + ")");
            } catch (Exception e) {
                Log.i(StationCloud.TAG, "sala online indisponível (" + authority + "): " + e.getMessage());
            } finally {
                // Runs on every path, including the return above, so each acquired client is
                // released.
                client.close();
            }
        }
        return null;
    }
}
