/*
 * Turns a user's email, or the login when the email is empty, into a Gravatar identicon URL
 * through an MD5 hash. It loads that URL into an ImageView with Picasso, or shows the bundled
 * default avatar when the URL is empty or QuizConfig disables user images.
 */
package com.callevik.quizonline.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import com.callevik.quizonline.QuizConfig;
import com.callevik.quizonline.R;
import com.squareup.picasso.Picasso;

import java.security.MessageDigest;
import java.util.Locale;

public class Images {

    public static String getGravatarImageUrl(String email, String login) {
        String str = TextUtils.isEmpty(email) ? login : email;
        // Any exception, including one from a null identifier, leaves this empty string, which
        // loadProfileImage treats as no image.
        String imageUrl = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The identifier is trimmed and lower-cased with the root locale before hashing, so
            // letter case and surrounding spaces don't change the URL.
            byte[] bytes = str.trim().toLowerCase(Locale.ROOT).getBytes("UTF-8");
            byte[] digest = md.digest(bytes);

            StringBuilder stringBuilder = new StringBuilder();
            for (byte hashByte : digest) {
                // OR-ing with 0x100 forces three hex digits so the substring keeps any leading
                // zero: byte 0x0A gives "10a", then "0a". The 16-byte digest yields 32 characters.
                stringBuilder.append(Integer.toHexString((hashByte & 0xFF) | 0x100).substring(1, 3));
            }
            imageUrl = "https://www.gravatar.com/avatar/" + stringBuilder.toString() + "?d=identicon";
        } catch (Exception e) {
        }
        return imageUrl;
    }

    public static void loadProfileImage(ImageView imageView, String email, String login) {
        String profileImageUrl = getGravatarImageUrl(email, login);
        // An empty URL, or the setting not to load user images, shows the bundled default avatar
        // instead of loading remotely.
        if (TextUtils.isEmpty(profileImageUrl) || QuizConfig.dontLoadUserImages) {
            imageView.setImageResource(R.drawable.default_avatar);
        } else {
            Picasso.get().load(profileImageUrl).into(imageView);
        }
    }
}
