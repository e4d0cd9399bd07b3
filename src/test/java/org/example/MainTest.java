/*
 * Drives Main's message and button listeners with Mockito mocks to check the whitelist flow.
 * Typing "WhiteList" opens a hidden channel, and each answer there brings the next question. After
 * ten answers, a summary goes to the admin channel with accept and refuse buttons, and the channel
 * is deleted. The buttons then send the decision by private message. The constructor wires shared
 * mocks so that one user, bob with id 42, runs through every test.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.*;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.concrete.PrivateChannel;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.entities.channel.unions.MessageChannelUnion;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.requests.restaction.CacheRestAction;
import net.dv8tion.jda.api.requests.restaction.ChannelAction;

@SuppressWarnings("unchecked")
class MainTest {

    private final Main main = new Main();
    /**
     * Deep stubs return the same mock for a repeated chained call, so stubs and verifications made
     * through a chain reach the object Main uses.
     */
    private final JDA jda = mock(JDA.class, RETURNS_DEEP_STUBS);
    private final User user = mock(User.class);
    private final Guild guild = mock(Guild.class, RETURNS_DEEP_STUBS);
    /**
     * RETURNS_SELF makes builder calls such as addPermissionOverride return this action, so Main
     * can chain them and the test can verify them on one mock.
     */
    private final ChannelAction<TextChannel> action = mock(ChannelAction.class, RETURNS_SELF);
    private final MessageChannelUnion general = mock(MessageChannelUnion.class);
    /**
     * Adding MessageChannelUnion lets say pass this channel as the event channel.
     */
    private final TextChannel whitelist = mock(TextChannel.class,
            withSettings().extraInterfaces(MessageChannelUnion.class).defaultAnswer(RETURNS_DEEP_STUBS));
    /**
     * This is the same deep-stub mock Main gets for this id, so verifying on it shows what Main
     * sent to admins.
     */
    private final TextChannel admin = jda.getTextChannelById("1359898816978882591");

    MainTest() {
        when(user.getId()).thenReturn("42");
        when(user.getName()).thenReturn("bob");
        when(user.getJDA()).thenReturn(jda);
        when(jda.retrieveUserById("42").onErrorMap(any()).complete()).thenReturn(user);
        when(guild.createTextChannel("whitelist-bob")).thenReturn(action);
        // Runs the queued callback at once with whitelist, so channel creation finishes inside
        // say.
        doAnswer(call -> { call.<Consumer<TextChannel>>getArgument(0).accept(whitelist); return null; }).when(action).queue(any());
    }

    private void say(Object where, String text) {
        MessageReceivedEvent event = mock(MessageReceivedEvent.class, RETURNS_DEEP_STUBS);
        when(event.getAuthor()).thenReturn(user);
        when(event.getGuild()).thenReturn(guild);
        when(event.getChannel()).thenReturn((MessageChannelUnion) where);
        when(event.getMessage().getContentRaw()).thenReturn(text);
        main.onMessageReceived(event);
    }

    private void applyAndAnswer(int answers) {
        say(general, "WhiteList");
        for (int i = 1; i <= answers; i++) {
            // Each answer is over 300 characters, and ten of them total 3091 characters. That is
            // more than one 2000-character message, so the summary has to be split into the two
            // sends checked below.
            say(whitelist, "réponse " + i + ".".repeat(300));
        }
    }

    private void click(String id, String reply) {
        ButtonInteractionEvent event = mock(ButtonInteractionEvent.class, RETURNS_DEEP_STUBS);
        when(event.getComponentId()).thenReturn(id);
        when(event.getJDA()).thenReturn(jda);
        main.onButtonInteraction(event);
        // Every button reply must be ephemeral.
        verify(event.reply(reply)).setEphemeral(true);
    }

    @Test
    void whitelistCreatesHiddenChannelThenAsksQuestion1() {
        applyAndAnswer(0);
        verify(action).addPermissionOverride(guild.getPublicRole(), 0, 1024); // 1024: VIEW_CHANNEL
        verify(action).addPermissionOverride(guild.getMember(user), 1024, 0);
        verify(whitelist).sendMessage("1. Pourquoi veux-tu rejoindre Artefact SMP ?");
        // A message in general other than the trigger, and a bot's message in the channel, must
        // not bring a new question.
        say(general, "pas ici");
        when(user.isBot()).thenReturn(true);
        say(whitelist, "un bot");
        verify(whitelist, times(1)).sendMessage(anyString());
    }

    @Test
    void tenAnswersBringEachQuestionThenTheSummaryToAdmins() {
        applyAndAnswer(10);
        ArgumentCaptor<String> summary = ArgumentCaptor.forClass(String.class);
        verify(admin, times(2)).sendMessage(summary.capture());
        for (int i = 1; i <= 10; i++) {
            verify(whitelist).sendMessage(startsWith(i + ". "));
            // (?s) lets .* cross newlines, and joining the parts finds each question and answer
            // pair even across a split.
            assertTrue(String.join("", summary.getAllValues()).matches("(?s).*\n" + i + "\\. [^\n]*\nRéponse : réponse " + i + "\\.{300}\n.*"));
        }
        summary.getAllValues().forEach(part -> assertTrue(part.length() <= 2000));
        // getValue is the last captured part, so the buttons go on the final message only.
        verify(admin.sendMessage(summary.getValue())).setActionRow(
                Button.success("accepter-42", "Accepter"), Button.danger("refuser-42", "Refuser"));
        verify(whitelist).delete();
    }

    @Test
    void buttonsSendTheDecisionToTheApplicant() {
        CacheRestAction<PrivateChannel> open = mock(CacheRestAction.class);
        PrivateChannel dm = mock(PrivateChannel.class, RETURNS_DEEP_STUBS);
        when(user.openPrivateChannel()).thenReturn(open);
        doAnswer(call -> { call.<Consumer<PrivateChannel>>getArgument(0).accept(dm); return null; }).when(open).queue(any());
        click("accepter-42", "L'utilisateur a été accepté.");
        verify(dm).sendMessage("✅ Votre demande a été acceptée Pour l'Artfact SMP.");
        click("refuser-42", "L'utilisateur a été refusé.");
        verify(dm).sendMessage("❌ Votre demande a été refusée Pour l'Artfact SMP.");
    }

    @Test
    void unknownUserAndMissingAdminChannel() {
        // A user lookup that yields null must give the error reply, and an absent admin channel
        // must still let the whitelist channel be deleted.
        when(jda.retrieveUserById("42").onErrorMap(any()).complete()).thenReturn(null);
        click("accepter-42", "❌ Impossible de trouver l'utilisateur.");
        when(jda.getTextChannelById(anyString())).thenReturn(null);
        applyAndAnswer(10);
        verify(whitelist).delete();
    }
}
