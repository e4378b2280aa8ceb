/*
 * Clears locally stored data belonging to a school account, one child profile at a time.
 * syncAccount creates one instance of each store from the context and reuses it for every profile.
 * When the account repository reports the account valid, each child role becomes a profile and
 * every store is cleared for it, and the account's roles are removed after the loop. Otherwise a
 * single profile built from the account alone goes through the same sequence. The two branches
 * differ only in how profiles are made, in how avatars are removed and in the final role clearing.
 */
package account;

import android.content.Context;

import java.util.List;

import account2.SchoolAccount;

import app.classname.cache.ClassNameStore;
import app.homework.HomeworkCheckStore;
import app.model2.ChildProfile;
import app.model2.Role;

import exams.ExamStore;

import avatar.AvatarRepository;

import news.NewsDao;

import notifications.NotificationSettingsStore;

import app.storage.MessageRepository;

import loaders.RecipientLoader;

import roles.RoleStore;

import app.schedule3.ScheduleRepository;

import app.cache.ObservationCache;

public class AccountSyncer {

    public static void syncAccount(final Context context, SchoolAccount account) {
        AccountRepository accountRepository = AccountRepository.getInstance(context);
        // The result picks the path: valid accounts are handled per child role, and any other
        // account is handled as one profile.
        boolean isValid = accountRepository.isValid(account);

        ExamStore examStore = new ExamStore(context);
        HomeworkCheckStore homeworkCheckStore = new HomeworkCheckStore(context);
        MessageRepository messageRepository = new MessageRepository(context);
        RecipientLoader recipientLoader = new RecipientLoader(context);
        NewsDao newsDao = new NewsDao(context);
        ObservationCache observationCache = new ObservationCache(context);
        AvatarRepository avatarRepository = new AvatarRepository(context);
        ScheduleRepository scheduleRepository = new ScheduleRepository(context);
        RoleStore roleStore = new RoleStore(context);
        ClassNameStore classNameStore = new ClassNameStore(context);
        NotificationSettingsStore settingsStore = new NotificationSettingsStore(context);

        if (isValid) {
            // If the account has no children, no store is touched for a profile, yet the roles are
            // still cleared below.
            List<Role> children = accountRepository.getChildren(account);
            for (Role child : children) {
                ChildProfile childProfile = accountRepository.buildProfileWith(account, child);

                examStore.clearExams(account, childProfile);
                homeworkCheckStore.clearChecks(account, childProfile);

                messageRepository.clearMessages(account, childProfile);
                messageRepository.deleteMessages(account, childProfile);

                recipientLoader.clearRecipients(account, childProfile);
                newsDao.deleteAll(account, childProfile);
                newsDao.deleteContents(account, childProfile);
                classNameStore.removeClassName(account, childProfile);
                observationCache.clearObservations(account, childProfile);
                scheduleRepository.replaceSchedule(account, childProfile);
                // Avatars are removed by the child role itself rather than by the built profile.
                avatarRepository.deleteAvatar(account, child);
                settingsStore.clearSettings(account, childProfile);
            }
            // Runs once, after every child has been processed, since it takes only the account.
            roleStore.clearRoles(account);
        } else {
            ChildProfile childProfile = accountRepository.buildProfile(account);

            examStore.clearExams(account, childProfile);
            homeworkCheckStore.clearChecks(account, childProfile);

            messageRepository.clearMessages(account, childProfile);
            messageRepository.deleteMessages(account, childProfile);

            recipientLoader.clearRecipients(account, childProfile);
            newsDao.deleteAll(account, childProfile);
            newsDao.deleteContents(account, childProfile);
            classNameStore.removeClassName(account, childProfile);
            observationCache.clearObservations(account, childProfile);
            scheduleRepository.replaceSchedule(account, childProfile);
            // Without child roles, all avatars of the account are deleted in one call.
            avatarRepository.deleteAvatars(account);
            settingsStore.clearSettings(account, childProfile);
        }


    }

}
