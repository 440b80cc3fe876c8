/*
 * Keeps in-app messages in a persisted set and an in-memory cache, decides which ones may be
 * shown, and shows them one at a time through a queue. addMessage persists a message, adds it to
 * the cache and runs evaluateInAppMessages. Evaluation restores the redisplay stats of dismissed
 * messages and clears their dismissed and impression marks once the delay has passed and the
 * display limit allows it. It then queues the eligible messages. showNextQueuedMessage shows the
 * head of the queue only when the system conditions allow it and nothing else is showing.
 * messageDismissed records the display, removes the head and then shows the next message or
 * evaluates again. The cache and the redisplay list are guarded by lock, while the queue is
 * synchronized on itself.
 */
package ir.dorravo.notification.inapp

import ir.dorravo.internal.MetrixStorage
import ir.dorravo.internal.PersistedSet
import ir.dorravo.internal.cpuExecutor
import ir.dorravo.internal.log.Mlog
import ir.dorravo.internal.messaging.SendPriority
import ir.dorravo.notification.actions.ActionContextFactory
import ir.dorravo.notification.actions.NotificationAction
import ir.dorravo.notification.messages.downstream.InAppMessage
import ir.dorravo.notification.messaging.MessageSender
import ir.dorravo.notification.messaging.TrackInApp
import ir.dorravo.notification.push.AppInstallException
import ir.dorravo.utils.common.nowMillis
import org.json.JSONException

/**
 * Acts as the SystemConditionObserver given to its own SystemConditionChecker, which casts the
 * observer back to InAppMessageController when it registers layout listeners.
 */
internal open class InAppMessageController(
    private val taskController: TaskController,
    private val inAppMessageLifecycle: InAppMessageLifecycle,
    private val actionContextFactory: ActionContextFactory,
    val messageSender: MessageSender,
    metrixStorage: MetrixStorage
) : SystemConditionObserver {

    /**
     * In memory caching of downloaded In App Message
     */
    private val cachedInAppMessages: ArrayList<InAppMessage>

    /**
     * Stored messages that were already displayed in the session and have a last display time,
     * kept to restore their redisplay state.
     */
    private var redisplayedInAppMessages: ArrayList<InAppMessage>? = null

    /**
     * Persisted under "iam_messages"; every message passed to addMessage lands here, and it is the
     * source for both the cache and the redisplay list.
     */
    val storedInAppMessages: PersistedSet<InAppMessage>
    /**
     * Holds the ids of non-preview messages that were dismissed; evaluation skips these unless
     * allowDuplicates is set, and removes an id when its message qualifies for redisplay.
     */
    private val dismissedMessageIds: PersistedSet<String>
    /**
     * Entries here are removed together with the dismissed id when a message qualifies for
     * redisplay.
     */
    val impressionedMessageIds: PersistedSet<String>
    /**
     * Cleared as a whole, not per message, whenever any message qualifies for redisplay.
     */
    val viewPageImpressionedIds: PersistedSet<String>
    /**
     * Read only by displayMessage, so messages are still evaluated and queued while this is false.
     */
    private var isEnabled = true

    /**
     * Message queue to hold messages if they attempt to show when other messages are showing
     */
    private val messageQueue = ArrayList<InAppMessage>()

    /**
     * Guards the cached and redisplayed message lists.
     */
    private val lock = Any()

    /**
     * Set by displayMessage and cleared by messageDismissed and dropMessage; while it is true,
     * showNextQueuedMessage does not start another message.
     */
    private var isInAppMessageShowing = false

    private val systemConditionChecker = SystemConditionChecker(this)
    val triggerController = TriggerController(this)

    init {
        cachedInAppMessages = ArrayList()
        storedInAppMessages = metrixStorage.createStoredSet("iam_messages", InAppMessage::class.java)
        dismissedMessageIds = metrixStorage.createStoredSet("iam_dismissed_messages_id", String::class.java)
        impressionedMessageIds = metrixStorage.createStoredSet("iam_impressions_messages_id", String::class.java)
        viewPageImpressionedIds = metrixStorage.createStoredSet("iam_view_page_impressioned_ids", String::class.java)
        // Must run after storedInAppMessages is created, because it iterates that set; it also
        // makes redisplayedInAppMessages non-null, which later !! accesses depend on.
        loadRedisplayedMessages()
    }

    /**
     * Enables (true) or stops (false) showing in-app messages.
     * Enabling evaluates the cached messages again.
     */
    open fun setEnabled(enabled: Boolean) {
        // Disabling does not hide a message already on screen; it only stops later displayMessage
        // calls.
        isEnabled = enabled
        if (enabled) {
            // Re-evaluation lets messages that were queued or blocked while disabled be shown.
            evaluateInAppMessages()
        }
    }

    /**
     * Called when an in-app message is dismissed.
     * It marks the message as dismissed to prevent it from being shown again
     * Removes first object in the message queue and check for any messages that are waiting to be shown
     */
    override fun messageDismissed(message: InAppMessage) {
        // Preview messages skip all bookkeeping, so they are never marked dismissed and never
        // count toward displayQuantity.
        if (!message.isPreview) {
            dismissedMessageIds.add(message.messageId)
            // Kept in seconds to match the later comparison with displayDelay; for example,
            // 5_432_100 ms gives 5_432 s.
            val currentTimeInSeconds = nowMillis() / 1000
            val inAppMessageRedisplayStats = message.redisplayStats
            inAppMessageRedisplayStats.lastDisplayTime = currentTimeInSeconds
            inAppMessageRedisplayStats.displayQuantity = inAppMessageRedisplayStats.displayQuantity + 1
            message.isTriggerChanged = false
            message.isDisplayedInSession = true

            // Persisting is handed to cpuExecutor, while the in-memory redisplay list below is
            // updated directly on this thread.
            cpuExecutor(RedisplayPersistTask(this, message))
            // The match uses the message's equality, so an entry equal to this message is
            // replaced; otherwise the message is appended.
            val index = redisplayedInAppMessages!!.indexOf(message)
            if (index != -1) {
                redisplayedInAppMessages?.set(index, message)
            } else {
                redisplayedInAppMessages?.add(message)
            }

            Mlog.debug("InAppMessageController", "persist InAppMessageForRedisplay: ${message.messageId} with msg array data size: ${redisplayedInAppMessages?.size}")
            Mlog.debug("InAppMessageController", "message was dismissed, dismissedMessages size: ${dismissedMessageIds.size}")
        }

        Mlog.trace("InAppMessageLifecycle", "IAM Did Dismiss: ${message.messageId}")
        // Cleared before the queue is handled, so the displayMessage call below can start the next
        // message.
        isInAppMessageShowing = false

        synchronized(messageQueue) {
            if (!message.isPreview && messageQueue.size > 0) {
                if (messageQueue.contains(message)) {
                    // Removes the head rather than the dismissed message itself, because displays
                    // always take messageQueue[0]. If the message is not in the queue at all, the
                    // method returns without showing or evaluating anything.
                    val dismissedMessage = messageQueue.removeAt(0)
                    Mlog.debug("InAppMessageController", "In app message with id: ${dismissedMessage.messageId}, dismissed (removed) from the queue!")
                } else {
                    Mlog.debug("InAppMessageController", "Message already removed from the queue!")
                    return
                }
            }

            // For a preview nothing is removed, so a non-empty queue has its current head
            // displayed again.
            if (messageQueue.size > 0) {
                Mlog.debug("InAppMessageController", "In app message on queue available: ${messageQueue[0].messageId}")
                // Displays directly, without the system condition check that showNextQueuedMessage
                // performs.
                displayMessage(messageQueue[0])
            } else {
                Mlog.debug("InAppMessageController", "In app message dismissed evaluating messages")
                // An empty queue triggers a new evaluation, which can queue messages that have
                // just become eligible for redisplay.
                evaluateInAppMessages()
            }
        }
    }

    open fun loadRedisplayedMessages() {
        synchronized(lock) {
            redisplayedInAppMessages = ArrayList()
            for (inAppMessage in storedInAppMessages) {
                // Only messages flagged as shown in a session with a positive lastDisplayTime are
                // kept; one with lastDisplayTime 0 is skipped.
                if (!inAppMessage.isDisplayedInSession ||
                    inAppMessage.redisplayStats.lastDisplayTime <= 0
                ) continue
                redisplayedInAppMessages?.add(inAppMessage)
            }

            Mlog.debug("InAppMessageController", "Retrieved IAMs from DB redisplayedInAppMessages: ${redisplayedInAppMessages?.size}")
        }
    }

    override fun initWithCachedInAppMessages() {
        // A cheap check without the lock; it is repeated inside the lock so that two callers don't
        // both fill the cache.
        if (cachedInAppMessages.isNotEmpty()) {
            Mlog.debug("InAppMessageController", "initWithCachedInAppMessages with already in memory messages: " + cachedInAppMessages)
            return
        }
        Mlog.debug("InAppMessageController", "initWithCachedInAppMessages: $storedInAppMessages")
        if (storedInAppMessages.isEmpty()) {
            return
        }

        synchronized(lock) {
            try {
                if (cachedInAppMessages.isNotEmpty()) {
                    return
                }
                for (message in storedInAppMessages) {
                    // Messages already shown in a session are left out unless they allow
                    // duplicates.
                    if (message.isDisplayedInSession && !message.allowDuplicates) {
                        continue
                    }
                    // Each addition runs a full evaluation while lock is held; the nested
                    // synchronized(lock) in addToCache does not block because JVM monitors are
                    // reentrant.
                    addToCache(message)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    private fun ensureRedisplayListInitialized() {
        synchronized(lock) {
            if (redisplayedInAppMessages == null) {
                if (Thread.currentThread().name.contains("OS_PENDING_EXECUTOR_")) {
                }
            }
        }
    }

    /**
     * @param message InAppMessage received
     */
    override fun addMessage(message: InAppMessage) {
        // Persisted before caching, so a later loadRedisplayedMessages or
        // initWithCachedInAppMessages also sees this message.
        storedInAppMessages.add(message)

        synchronized(lock) {
            ensureRedisplayListInitialized()
            prepareRedisplayMessages(this, message)
        }

        // Delivery is tracked for every added message, previews included, with WHENEVER priority.
        messageSender.courier.newMessage(TrackInApp("Delivery", message.messageId), SendPriority.WHENEVER)
    }

    /**
     * Clearing isDisplayedInSession on every redisplay entry means the flag that evaluation copies
     * onto a dismissed message reads as "not shown in this session", which lets the trigger-change
     * check pass.
     */
    private fun prepareRedisplayMessages(inAppMessageController: InAppMessageController, message: InAppMessage) {
        // Reset the in-session display flag of the messages kept for redisplay.
        for (inAppMessageForRedisplay in redisplayedInAppMessages!!) {
            inAppMessageForRedisplay.isDisplayedInSession = false
        }
        try {
            inAppMessageController.addToCache(message)
        } catch (e: JSONException) {
            Mlog.error("InAppMessageController", "ERROR processing InAppMessageJson JSON Response.", e)
        }
    }

    @Throws(AppInstallException::class)
    override fun handleAction(message: InAppMessage, action: NotificationAction) {
        // Runs the action with a context built from the message id; an AppInstallException
        // propagates to the caller.
        action.execute(actionContextFactory.createContext(message.messageId))
    }

    /**
     * Displays the first message on the queue if the system conditions allow it
     * and no other message is showing.
     */
    private fun showNextQueuedMessage() {
        // Runs under the queue monitor, which evaluateInAppMessages already holds when it calls
        // this method.
        synchronized(messageQueue) {
            if (systemConditionChecker.canShowMessage()) {
                Mlog.debug("InAppMessageController", "display first ia on queue with size: ${messageQueue.size}")
                if (messageQueue.size > 0 && !isInAppMessageShowing) {
                    Mlog.debug("InAppMessageController", "No IAM showing currently, showing first item in the queue!")
                    displayMessage(messageQueue[0])
                } else {
                    Mlog.debug("InAppMessageController", "In app message is currently showing or there are no IAMs left in the queue! " + "isInAppMessageShowing: " + isInAppMessageShowing)
                }
            } else {
                Mlog.warn("InAppMessageController", "In app message not showing due to system condition not correct")
            }
        }
    }

    /**
     * Shows the content of the message when in-app messaging is enabled
     * and the content has a url.
     */
    private fun displayMessage(message: InAppMessage) {
        // The message stays queued and the showing flag is left unchanged, so setEnabled(true) can
        // pick the message up again.
        if (!isEnabled) {
            Mlog.debug("InAppMessageController", "In app messaging is currently paused, in app messages will not be shown!")
            return
        }
        // Set before the content checks; dropMessage resets it on every failure path.
        isInAppMessageShowing = true
        try {
            val messageContent = message.content
            // A message without a url is not shown; it leaves the queue so the next one can be.
            if (messageContent.url == null) {
                Mlog.debug("InAppMessageController", "displayMessage:OnSuccess: No url retrieved")
                dropMessage(message)
                return
            }
            notifyWillDisplay(message)
            // On success the message stays at the queue head until messageDismissed removes it.
            InAppMessageShower.showMessageContent(message, messageContent)
        } catch (e: JSONException) {
            e.printStackTrace()
            dropMessage(message)
        }
    }

    /**
     * Removes this message by equality rather than the head, and does not start the next message.
     */
    private fun dropMessage(message: InAppMessage) {
        isInAppMessageShowing = false
        synchronized(messageQueue) { messageQueue.remove(message) }
    }

    /**
     * Goes through the cached messages, restores the redisplay state of dismissed messages,
     * adds the messages that may be shown to the queue and shows the first one of the queue.
     */
    private fun evaluateInAppMessages() {
        Mlog.debug("InAppMessageController", "Starting evaluateInAppMessages")
        ensureRedisplayListInitialized()
        for (message in cachedInAppMessages) {
            // Only the first trigger group is checked; a trigger in it ends in an exception
            val triggers = message.triggers
            if (triggers != null && triggers.isNotEmpty()) {
                val orGroups = triggers.iterator()
                if (!orGroups.hasNext()) {
                    continue
                }
                val andGroup = orGroups.next()!!
                val groupTriggers = andGroup.iterator()
                if (groupTriggers.hasNext()) {
                    groupTriggers.next()!!
                    throw ClassCastException()
                }
            }

            // Only messages that are both dismissed and present in the redisplay list have their
            // stats restored.
            val isDismissed = dismissedMessageIds.contains(message.messageId)
            val index = redisplayedInAppMessages!!.indexOf(message)
            if (isDismissed && index != -1) {
                val redisplayStats = redisplayedInAppMessages!![index]
                    .redisplayStats

                message.redisplayStats.lastDisplayTime = redisplayStats.lastDisplayTime
                message.redisplayStats.displayQuantity = redisplayStats.displayQuantity
                // This flag may already have been reset to false by prepareRedisplayMessages.
                message.isDisplayedInSession = redisplayedInAppMessages!![index].isDisplayedInSession

                var triggerHasChanged: Boolean
                if (message.triggers != null && message.triggers?.isNotEmpty() == true) {
                    for (group in message.triggers!!) {
                        // A trigger in a group ends in an exception
                        val groupTriggers = group.iterator()
                        if (groupTriggers.hasNext()) {
                            groupTriggers.next()!!
                            throw ClassCastException()
                        }
                    }
                    triggerHasChanged = !message.isDisplayedInSession
                } else {
                    // With no triggers, triggerHasChanged is true when the message was not shown
                    // this session or when isTriggerChanged is set. For example, a dismissed
                    // message whose flag was reset by addMessage yields true.
                    var messageTriggerConditionChanged = false
                    if (!message.isDisplayedInSession) { // Not shown in this session
                        val emptyTriggers = message.triggers == null || message.triggers?.isEmpty() == true
                        messageTriggerConditionChanged = emptyTriggers
                    }
                    triggerHasChanged = messageTriggerConditionChanged || message.isTriggerChanged
                }
                Mlog.debug("InAppMessageController", "setDataForRedisplay: ${message.messageId} triggerHasChanged: $triggerHasChanged")
                if (triggerHasChanged) {
                    val messageStats = message.redisplayStats
                    var isDisplayDelayOver = true
                    // For example, with lastDisplayTime 1000, a current time of 1030 and
                    // displayDelay 60, the difference is 30, which is below 60, so the delay is
                    // not over and the ids stay marked.
                    if (messageStats.lastDisplayTime >= 0) {
                        val currentTimeInSeconds = nowMillis() / 1000
                        val diffInSeconds = currentTimeInSeconds - messageStats.lastDisplayTime
                        Mlog.debug("InAppMessageRedisplayStats", "OSInAppMessage lastDisplayTime: ${messageStats.lastDisplayTime} currentTimeInSeconds: $currentTimeInSeconds diffInSeconds: $diffInSeconds displayDelay: ${messageStats.displayDelay}")
                        if (diffInSeconds < messageStats.displayDelay) {
                            isDisplayDelayOver = false
                        }
                    }

                    if (isDisplayDelayOver) {
                        // For example, displayQuantity 2 with displayLimit 3 allows another
                        // display, while displayQuantity 3 does not.
                        val shouldDisplayAgain = messageStats.displayQuantity < messageStats.displayLimit
                        Mlog.debug("InAppMessageRedisplayStats", "OSInAppMessage shouldDisplayAgain: $shouldDisplayAgain")

                        if (shouldDisplayAgain) {
                            Mlog.debug("InAppMessageController",
                                "setDataForRedisplay message available for redisplay: ${message.messageId}")

                            // Removing the dismissed id lets the check below pass, so the message
                            // is queued again in this same pass.
                            dismissedMessageIds.remove(message.messageId)
                            impressionedMessageIds.remove(message.messageId)
                            viewPageImpressionedIds.clear()
                        }
                    }
                }
            }

            // Dismissed messages without allowDuplicates, and finished messages, are never queued.
            if ((dismissedMessageIds.contains(message.messageId) && !message.allowDuplicates) || message.isFinished) {
                continue
            }

            synchronized(messageQueue) {
                // The contains check uses equality, so a message is queued at most once;
                // showNextQueuedMessage runs on each pass but starts nothing while a message is
                // showing.
                if (!messageQueue.contains(message)) {
                    messageQueue.add(message)
                    Mlog.debug("InAppMessageController", "In app message with id: ${message.messageId}, added to the queue")
                }
                showNextQueuedMessage()
            }
        }
    }

    /**
     * Every addition to the cache triggers an evaluation of all cached messages, not only the new
     * one.
     */
    private fun addToCache(message: InAppMessage) {
        synchronized(lock) {
            cachedInAppMessages.add(message)
        }
        evaluateInAppMessages()
    }

    private fun notifyWillDisplay(message: InAppMessage) {
        Mlog.trace("InAppMessageLifecycle", "IAM Will Display: ${message.messageId}")
    }
}
