/*
 * RecyclerView adapter for chat messages on the Game screen, where each message's type doubles as
 * its view type and system messages get their own layout. Binding paints alerts in bold red on
 * gold, and other non-system messages in a palette color picked from the sender's login. The
 * bad-question button carries its Message as a tag. Clicking it sends a vote through the client
 * handler and sets questionId to -1, so later binds hide the button. Avatars are looked up in the
 * players map held by the caller.
 */
package com.callevik.quizonline.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.callevik.quizonline.Game;
import com.callevik.quizonline.R;
import com.callevik.quizonline.model.Message;
import com.callevik.quizonline.model.Player;
import com.callevik.quizonline.utils.Drawables;
import com.callevik.quizonline.utils.Images;
import com.callevik.quizonline.utils.Views;

import java.util.ArrayList;
import java.util.Map;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageHolder> implements View.OnClickListener {

    /**
     * Colors are packed ARGB ints, which are negative because the top alpha byte is set.
     */
    private static final int[] BG_COLORS = new int[]{-43982, -230360, -5413093, -1612456, -6089728, -6020749,
            -6345047, -14464877, -8627737, -14128718, -12683025, -15041663, -16213616, -14972878, -10047969};

    private final Game context;
    private final Map<String, Player> players;
    private ArrayList<Message> items;

    public MessageAdapter(Game ctx, Map<String, Player> players, ArrayList<Message> objects) {
        this.context = ctx;
        this.players = players;
        this.items = objects;
    }

    @Override
    public void onClick(View view) {
        // The button is hidden before sending so it cannot be pressed again, and the toast shows
        // whether or not the send succeeds.
        view.setVisibility(View.GONE);
        Toast.makeText(context.getActivity(), context.getString(R.string.vote), Toast.LENGTH_SHORT).show();
        try {
            // questionId becomes -1 only after the send returns without throwing; a thrown
            // exception is swallowed and leaves the id as it was.
            context.application.clientHandler.sendBAD_QUESTION(((Message) view.getTag()).questionId);
            ((Message) view.getTag()).questionId = -1;
        } catch (Exception e) {
        }
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MessageHolder holder;
        // System messages use the system layout; every other type uses the normal one.
        if (viewType == Message.TYPE_SYSTEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_system, parent, false);
            holder = new MessageHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message, parent, false);
            holder = new MessageHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        Message message = items.get(position);
        // Layouts without a txtChatLogin view give a null login here, so it is checked before use.
        if (holder.login != null) {
            String login = items.get(position).login;
            holder.login.setText(login);
            // If the previous message is an alert and its text, minus the right-answer label, equals
            // this text, this message gave the answer and its login gets sInterval appended.
            if (position != 0 && items.get(position - 1).type == Message.TYPE_ALERT && items.get(position - 1).text
                    .replace(context.getString(R.string.rightAnswer), "").trim().equals(message.text.trim())) {
                holder.login.setText(login + message.sInterval);
            }
        }
        holder.text.setText(message.text);
        // Two density-independent pixels are converted to pixels and passed to both background
        // drawables.
        int dp2 = Views.dipToPixels(holder.itemView.getContext(), 2f);
        // An alert sets bold red text on holder.login with no null check, so its layout must have a
        // login view.
        if (message.type == Message.TYPE_ALERT) {
            holder.login.setTextColor(Color.argb(255, 255, 0, 0));
            holder.login.setTypeface(null, Typeface.BOLD);
            holder.text.setTextColor(Color.argb(255, 255, 0, 0));
            holder.text.setTypeface(null, Typeface.BOLD);
            holder.messageLayout.setBackgroundDrawable(
                    Drawables.roundRectDrawable(holder.itemView.getContext().getResources().getColor(R.color.gold), 0, 0, dp2));
        } else if (message.type != Message.TYPE_SYSTEM) {
            // the sender's color is picked from the palette by the login's hash
            int hashCode = Math.abs(message.login.hashCode());
            // For example, a login hash of 20 gives 20 % 15 = 5, so the name is drawn in
            // BG_COLORS[5], and the same login always gets the same color.
            int color = BG_COLORS[hashCode % BG_COLORS.length];
            holder.login.setTextColor(color);
            holder.text.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.primary_text));

            // The bubble background comes from the name color with raised saturation and 0.7
            // alpha, so it matches the sender's name color.
            int bgColor = Drawables.getColorWithSaturation(color, 1.7f);
            holder.messageLayout.setBackgroundDrawable(Drawables.roundRectDrawable(Drawables.getColorWithAlpha(bgColor, .7f), 0, 0, dp2));
        }
        // The button shows only for a message that can still be voted on; a reused holder hides it.
        if (holder.badQuestion != null && message.questionId != -1) {
            holder.badQuestion.setVisibility(View.VISIBLE);
            holder.badQuestion.setTag(message);
            holder.badQuestion.setOnClickListener(this);
        } else if (holder.badQuestion != null) {
            holder.badQuestion.setVisibility(View.GONE);
        }
        // A login missing from the players map falls back to the default avatar, which also clears
        // an image left by a reused holder.
        if (holder.avatar != null) {
            Player player = players.get(message.login);
            if (player != null) {
                Images.loadProfileImage(holder.avatar, player.getGravatarMail(), player.getLogin());
            } else {
                holder.avatar.setImageResource(R.drawable.default_avatar);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The value returned here is the viewType that onCreateViewHolder receives.
        return items.get(position).type;
    }

    /**
     * Views are looked up once per holder, and any of them is null when the inflated layout lacks
     * that id.
     */
    static class MessageHolder extends RecyclerView.ViewHolder {

        private final TextView text;
        private final TextView login;
        private final ImageButton badQuestion;
        private final ViewGroup messageLayout;
        private final ImageView avatar;

        MessageHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.txtMessage);
            login = itemView.findViewById(R.id.txtChatLogin);
            badQuestion = itemView.findViewById(R.id.btnBadQuestion);
            messageLayout = itemView.findViewById(R.id.rlMessage);
            avatar = itemView.findViewById(R.id.ivAvatar);
        }

    }
}
