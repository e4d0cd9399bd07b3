/*
 * Runs a Discord bot that walks a guild member through a fixed questionnaire in a new text channel
 * and then posts the answers to an admin channel with accept and refuse buttons. Typing
 * "whitelist" creates the channel, and sendQuestionnaire posts the first question there. Each
 * later message in that channel is stored under the current index before the next question is
 * sent. After the last answer, sendResponsesToAdmin forwards everything and deletes the channel,
 * and a button click sends the verdict to the user by direct message. The three maps keyed by user
 * id carry each user's progress between these events.
 */
package org.example;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.exceptions.InvalidTokenException;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.requests.restaction.ChannelAction;
import net.dv8tion.jda.api.utils.MemberCachePolicy;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;
import net.dv8tion.jda.api.utils.SplitUtil;

public class Main extends ListenerAdapter {

    /**
     * Index of the question the user is answering; sendQuestionnaire sets it to 0 and it is
     * removed after the last answer.
     */
    private final Map<String, Integer> userQuestionIndex = new HashMap<>();
    /**
     * Arrays of questions.length entries, created on the first answer; entry i holds the reply to
     * questions[i].
     */
    private final Map<String, String[]> userAnswers = new HashMap<>();
    /**
     * Only messages in the channel mapped here count as answers; the entry is added once Discord
     * confirms the channel and removed when the answers are sent.
     */
    private final Map<String, TextChannel> userPrivateChannels = new HashMap<>();

    /**
     * The length of this array sets both the size of each answer array and the point at which the
     * questionnaire ends.
     */
    private final String[] questions = new String[]{
            "1. Pourquoi veux-tu rejoindre Artefact SMP ?",
            "2. As-tu déjà joué sur des serveurs SMP auparavant ?",
            "3. Avez-vous lu et accepté les règles du serveur ?",
            "4. Avez-vous des amis sur le serveur ? Si oui, qui ?",
            "5. Avez-vous déjà été banni d'un serveur Minecraft ? Si oui, pourquoi ?",
            "6. Pseudo Minecraft",
            "7. Quel est ton âge ?",
            "8. Combien de temps par semaine penses-tu pouvoir consacrer au serveur ?",
            "9. Quels sont tes objectifs ou tes attentes sur le serveur ?",
            "10. As-tu des suggestions ou des commentaires à propos du serveur ?"
    };

    private static final String ADMIN_CHANNEL_ID = "1359898816978882591";

    public static void main(String[] args) {
        WebServer.start();
        try {
            JDABuilder builder = JDABuilder.createDefault("YOUR_BOT_TOKEN");
            // MESSAGE_CONTENT is needed for getContentRaw to return the text of guild messages, and
            // GUILD_MEMBERS to cache every member.
            builder.enableIntents(EnumSet.of(GatewayIntent.GUILD_MESSAGES, GatewayIntent.MESSAGE_CONTENT, GatewayIntent.GUILD_MEMBERS));
            builder.setMemberCachePolicy(MemberCachePolicy.ALL);
            // DISCORD_API: another API server, such as the stand-in in stubs/.
            String api = System.getenv("DISCORD_API");
            if (api != null) {
                builder.setRestConfig(new RestConfig().setBaseUrl(api + "/api/v10/"));
                builder.setSessionController(new SessionControllerAdapter() {
                    @Override
                    public String getGateway() {
                        return api.replaceFirst("^http", "ws") + "/";
                    }
                });
            }
            // A single Main instance handles every event, so all events see the same maps.
            builder.addEventListeners(new Main());
            builder.build();
        } catch (IllegalArgumentException | InvalidTokenException e) {
            // build() logs in asynchronously, so only errors raised while setting up the login
            // arrive here.
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Skipping bots keeps the bot's own question posts from being recorded as answers.
        if (event.getAuthor().isBot()) return;

        // The whole message must match, ignoring case: "Whitelist" starts the questionnaire,
        // "whitelist please" does not.
        if (event.getMessage().getContentRaw().equalsIgnoreCase("whitelist")) {
            User user = event.getAuthor();
            Guild guild = event.getGuild();
            createPrivateChannel(user, guild);
        } else {
            TextChannel privateChannel = userPrivateChannels.get(event.getAuthor().getId());
            if (privateChannel != null && event.getChannel().equals(privateChannel)) {
                String userId = event.getAuthor().getId();
                String response = event.getMessage().getContentRaw();

                int questionIndex = userQuestionIndex.getOrDefault(userId, 0);

                // The reply is stored at the current index before the index advances, so the first
                // reply fills slot 0.
                userAnswers.computeIfAbsent(userId, k -> new String[questions.length])[questionIndex] = response;

                questionIndex++;

                // With ten questions, the tenth reply raises the index to 10, which equals the
                // length and ends the questionnaire.
                if (questionIndex < questions.length) {
                    userQuestionIndex.put(userId, questionIndex);
                    privateChannel.sendMessage(questions[questionIndex]).queue();
                } else {
                    userQuestionIndex.remove(userId);
                    sendResponsesToAdmin(event.getAuthor(), privateChannel);
                }
            }
        }
    }

    private void createPrivateChannel(User user, Guild guild) {
        // The lookup uses the member cache, which the ALL policy and the GUILD_MEMBERS intent
        // fill.
        Member member = guild.getMember(user);
        if (member == null) {
            System.out.println("L'utilisateur n'est pas membre de la guilde.");
            return;
        }

        // Denies VIEW_CHANNEL to the public role and grants it to the member, so only they and
        // roles with wider rights see the channel.
        ChannelAction<TextChannel> action = guild.createTextChannel("whitelist-" + user.getName())
                .addPermissionOverride(guild.getPublicRole(), 0L, Permission.VIEW_CHANNEL.getRawValue())
                .addPermissionOverride(member, Permission.VIEW_CHANNEL.getRawValue(), 0L);

        // Until this callback runs, the user has no mapped channel, so their messages are not
        // taken as answers.
        action.queue(privateChannel -> {
            userPrivateChannels.put(user.getId(), privateChannel);
            sendQuestionnaire(privateChannel, user);
        });
    }

    private void sendQuestionnaire(TextChannel privateChannel, User user) {
        String userId = user.getId();
        // Resetting the index to 0 makes a repeated "whitelist" restart from the first question.
        userQuestionIndex.put(userId, 0);
        privateChannel.sendMessage(questions[0]).queue();
    }

    private void sendResponsesToAdmin(User user, TextChannel privateChannel) {
        String userId = user.getId();
        String[] answers = userAnswers.get(userId);

        if (answers != null) {
            StringBuilder responseMessage = new StringBuilder("Voici les réponses de l'utilisateur " + user.getAsTag() + " :\n");
            for (int i = 0; i < questions.length; i++) {
                responseMessage.append(questions[i]).append("\n").append("Réponse : ").append(answers[i]).append("\n\n");
            }

            // The ids encode the action and the user id, such as "accepter-42", which
            // onButtonInteraction splits on "-".
            Button acceptButton = Button.success("accepter-" + userId, "Accepter");
            Button refuseButton = Button.danger("refuser-" + userId, "Refuser");

            TextChannel adminChannel = user.getJDA().getTextChannelById(ADMIN_CHANNEL_ID);
            if (adminChannel != null) {
                // The buttons go with the last part.
                List<String> parts = SplitUtil.split(responseMessage.toString(), Message.MAX_CONTENT_LENGTH, SplitUtil.Strategy.NEWLINE, SplitUtil.Strategy.ANYWHERE);
                // Parts are at most Message.MAX_CONTENT_LENGTH characters, split at newlines where
                // possible; every part except the last is sent without buttons.
                parts.subList(0, parts.size() - 1).forEach(part -> adminChannel.sendMessage(part).queue());
                adminChannel.sendMessage(parts.get(parts.size() - 1))
                        .setActionRow(acceptButton, refuseButton)
                        .queue();
            } else {
                System.out.println("Le salon administrateur n'a pas été trouvé.");
            }

            // The channel is deleted and unmapped even when the admin channel is not found.
            privateChannel.delete().queue();
            userPrivateChannels.remove(userId);
        }
    }

    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        // "refuser-42" splits into "refuser" and "42".
        String[] parts = event.getComponentId().split("-");
        String responseType = parts[0];
        String userId = parts[1];

        // Looks up the user in the cache, else asks Discord; null if unknown.
        User user = event.getJDA().retrieveUserById(userId).onErrorMap(e -> null).complete();
        if (user == null) {
            event.reply("❌ Impossible de trouver l'utilisateur.").setEphemeral(true).queue();
            return;
        }

        // The direct message is sent asynchronously, while the ephemeral reply is shown only to
        // the admin who clicked; an id with any other prefix gets no reply.
        if (responseType.equals("accepter")) {
            user.openPrivateChannel().queue(channel -> {
                channel.sendMessage("✅ Votre demande a été acceptée Pour l'Artfact SMP.").queue();
            });
            event.reply("L'utilisateur a été accepté.").setEphemeral(true).queue();
        } else if (responseType.equals("refuser")) {
            user.openPrivateChannel().queue(channel -> {
                channel.sendMessage("❌ Votre demande a été refusée Pour l'Artfact SMP.").queue();
            });
            event.reply("L'utilisateur a été refusé.").setEphemeral(true).queue();
        }
    }
}
