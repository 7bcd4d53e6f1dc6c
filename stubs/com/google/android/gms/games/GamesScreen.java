/*
 * Stand-in only: the Play Games screens that the stand-in's intents open (sign-in, achievements,
 * leaderboards, select players, invitation inbox, real-time waiting room), drawn from the in-memory
 * service and answering with the results and extras the real screens give. The screen to show is an
 * extra, not the action, so that it survives being relayed by another activity.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.StandInClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.Rooms;

import java.util.ArrayList;
import java.util.List;

public class GamesScreen extends Activity {
	public static final String EXTRA_SCREEN = "com.google.android.gms.games.SCREEN";
	public static final String EXTRA_ACCOUNT = "com.google.android.gms.games.ACCOUNT";
	static final String EXTRA_LEADERBOARD = "com.google.android.gms.games.LEADERBOARD_ID";
	static final String EXTRA_MIN = "com.google.android.gms.games.MIN";
	static final String EXTRA_MAX = "com.google.android.gms.games.MAX";
	static final String EXTRA_ROOM_ID = "com.google.android.gms.games.ROOM_ID";
	public static final String SIGN_IN = "sign_in";
	static final String ACHIEVEMENTS = "achievements";
	static final String LEADERBOARDS = "leaderboards";
	static final String LEADERBOARD = "leaderboard";
	static final String SELECT_PLAYERS = "select_players";
	static final String INBOX = "inbox";
	static final String WAITING_ROOM = "waiting_room";

	private LinearLayout list;
	private Player player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(24, 24, 24, 24);
		ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundColor(Color.WHITE);
		scroll.addView(list);
		setContentView(scroll);
		final String account = getIntent().getStringExtra(EXTRA_ACCOUNT);
		player = GamesBackend.player(account);
		String screen = String.valueOf(getIntent().getStringExtra(EXTRA_SCREEN));
		if (screen.equals(SIGN_IN)) {
			setTitle("Sign in");
			text("Sign in to play games as " + player.getDisplayName());
			button(android.R.id.button1, "Sign in", new View.OnClickListener() {
				public void onClick(View v) {
					StandInClient.signIn(account);
					finish(RESULT_OK, new Intent());
				}
			});
		} else if (screen.equals(ACHIEVEMENTS)) {
			showAchievements();
		} else if (screen.equals(LEADERBOARDS)) {
			setTitle("Leaderboards");
			for (Leaderboard leaderboard : GamesBackend.leaderboards()) {
				List<LeaderboardScore> rows = GamesBackend.ranking(leaderboard.getLeaderboardId(), 2);
				text(leaderboard.getDisplayName() + ": " + (rows.isEmpty() ? "no scores yet"
						: rows.get(0).getScoreHolderDisplayName() + " " + rows.get(0).getRawScore()));
			}
		} else if (screen.equals(LEADERBOARD)) {
			showLeaderboard(GamesBackend.leaderboard(getIntent().getStringExtra(EXTRA_LEADERBOARD)));
		} else if (screen.equals(SELECT_PLAYERS)) {
			showSelectPlayers(getIntent().getIntExtra(EXTRA_MIN, 1), getIntent().getIntExtra(EXTRA_MAX, 1));
		} else if (screen.equals(INBOX)) {
			showInbox();
		} else if (screen.equals(WAITING_ROOM)) {
			showWaitingRoom(Rooms.room(getIntent().getStringExtra(EXTRA_ROOM_ID)), getIntent().getIntExtra(EXTRA_MIN, 0));
		}
	}

	private void finish(int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}

	private TextView text(String text) {
		TextView view = new TextView(this);
		view.setText(text);
		view.setTextColor(Color.BLACK);
		view.setTextSize(18);
		view.setPadding(0, 8, 0, 8);
		list.addView(view);
		return view;
	}

	private Button button(int id, String label, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setId(id);
		button.setText(label);
		button.setOnClickListener(listener);
		list.addView(button);
		return button;
	}

	private void showAchievements() {
		setTitle("Achievements");
		for (Achievement a : GamesBackend.achievements(player)) {
			String state = a.getState() == Achievement.STATE_UNLOCKED ? "unlocked" : "locked";
			String steps = a.getType() == Achievement.TYPE_INCREMENTAL ? " " + a.getCurrentSteps() + "/" + a.getTotalSteps() : "";
			text(a.getState() == Achievement.STATE_HIDDEN ? "Hidden achievement" : a.getName() + " (" + state + steps + ")");
		}
	}

	private void showLeaderboard(Leaderboard leaderboard) {
		if (leaderboard == null) {
			text("No such leaderboard");
			return;
		}
		setTitle(leaderboard.getDisplayName());
		List<LeaderboardScore> rows = GamesBackend.ranking(leaderboard.getLeaderboardId(), 2);
		if (rows.isEmpty()) {
			text("No scores yet");
		}
		for (LeaderboardScore row : rows) {
			text(row.getRank() + ". " + row.getScoreHolderDisplayName() + "  " + row.getRawScore());
		}
	}

	/** Returns the players ticked and, when "Auto-match" is ticked, how many more to find for the rest of the seats. */
	private void showSelectPlayers(final int minPlayers, final int maxPlayers) {
		setTitle("Select players");
		final List<CheckBox> boxes = new ArrayList<CheckBox>();
		for (Player other : GamesBackend.otherPlayers(player)) {
			CheckBox box = new CheckBox(this);
			box.setText(other.getDisplayName());
			box.setTextColor(Color.BLACK);
			box.setTag(other.getPlayerId());
			list.addView(box);
			boxes.add(box);
		}
		final CheckBox autoMatch = new CheckBox(this);
		autoMatch.setText("Auto-match");
		autoMatch.setTextColor(Color.BLACK);
		autoMatch.setTag("automatch");
		list.addView(autoMatch);
		// Play accepts any number of ticked players, including none or more than maxPlayers, and
		// the limits only feed the auto-match counts. The real picker keeps the selection within
		// the limits asked for.
		button(android.R.id.button1, "Play", new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<String> picked = new ArrayList<String>();
				for (CheckBox box : boxes) {
					if (box.isChecked()) {
						picked.add((String) box.getTag());
					}
				}
				Intent data = new Intent().putStringArrayListExtra(GamesClient.EXTRA_PLAYERS, picked);
				if (autoMatch.isChecked()) {
					data.putExtra(GamesClient.EXTRA_MIN_AUTOMATCH_PLAYERS, Math.max(0, minPlayers - picked.size()));
					data.putExtra(GamesClient.EXTRA_MAX_AUTOMATCH_PLAYERS, Math.max(0, maxPlayers - picked.size()));
				}
				finish(RESULT_OK, data);
			}
		});
	}

	private void showInbox() {
		setTitle("Invitations");
		List<Invitation> inbox = Rooms.inbox(player);
		if (inbox.isEmpty()) {
			text("No invitations");
		}
		for (final Invitation invitation : inbox) {
			Button accept = button(View.NO_ID, invitation.getInviter().getDisplayName() + " invites you", new View.OnClickListener() {
				public void onClick(View v) {
					finish(RESULT_OK, new Intent().putExtra(GamesClient.EXTRA_INVITATION, invitation));
				}
			});
			accept.setTag(invitation.getInvitationId());
		}
	}

	/** "Play" once enough participants are connected; "Leave room" answers RESULT_LEFT_ROOM; back cancels. */
	private void showWaitingRoom(final Room room, final int minParticipants) {
		setTitle("Waiting room");
		if (room == null) {
			text("No room");
			return;
		}
		final Intent data = new Intent().putExtra(GamesClient.EXTRA_ROOM, room);
		setResult(RESULT_CANCELED, data);
		for (Participant participant : room.getParticipants()) {
			text(participant.getDisplayName());
		}
		text(room.getStatus() == Room.ROOM_STATUS_ACTIVE ? "Everyone is here" : "Waiting for players");
		button(android.R.id.button1, "Play", new View.OnClickListener() {
			public void onClick(View v) {
				// The waiting room ends with RESULT_OK only when Play is pressed. The real waiting
				// room returns by itself once enough participants have connected.
				if (room.getStatus() == Room.ROOM_STATUS_ACTIVE && room.getParticipants().size() >= minParticipants) {
					finish(RESULT_OK, data);
				}
			}
		});
		button(android.R.id.button2, "Leave room", new View.OnClickListener() {
			public void onClick(View v) {
				finish(GamesActivityResultCodes.RESULT_LEFT_ROOM, data);
			}
		});
	}
}
