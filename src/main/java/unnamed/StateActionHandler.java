/*
 * Routes one incoming value to one of eleven behaviours chosen by the action byte set at
 * construction. Each branch casts the inherited receiver and the value to the types that branch
 * expects, then updates state or launches coroutine tasks through CoreUtils.launch. Every branch
 * that completes returns UnitValue.INSTANCE.
 */
package unnamed;

import com.torronex.fireflyguitarwatch.data.Badge;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public final class StateActionHandler extends ActionBase implements ActionEvent {
   /**
    * Selects the branch in dispatch and so fixes what types receiver and value must have; any
    * value other than 0 through 10 falls to the default branch.
    */
   public final byte action;

   public StateActionHandler(int arity, Object receiver, Class owner, String name, String signature, int flags, byte action) {
      super(arity, receiver, owner, name, signature, flags);
      this.action = action;
   }

   @Override
   public final Object dispatch(Object value) {
      UnitValue result = UnitValue.INSTANCE;
      Object target = this.receiver;
      switch (this.action) {
         case 0: {
            // Disabling launches a variant 0 task for every stored press and a variant 1 task for
            // lastInteraction, but only when interactionSource is set; the map and lastInteraction
            // are cleared either way.
            boolean enabled = (Boolean) value;
            ClickableNode node = (ClickableNode) target;
            OpenHashMap pressInteractions = node.pressInteractions;
            if (enabled) {
               node.handleEnabled();
            } else {
               if (node.interactionSource != null) {
                  Object[] values = pressInteractions.values;
                  long[] metadata = pressInteractions.metadata;
                  // Index of the last metadata group to scan; with fewer than two longs this is
                  // negative and the scan is skipped.
                  int lastGroup = metadata.length - 2;
                  if (lastGroup >= 0) {
                     int group = 0;
                     while (true) {
                        long slots = metadata[group];
                        // Visit only the occupied slots of each 8-slot group
                        if ((~slots << 7 & slots & 0x8080808080808080L) != 0x8080808080808080L) {
                           // Gives 8 for groups before lastGroup and 7 for lastGroup: at group 0
                           // of lastGroup 2, ~(-2) is 1 and >>> 31 yields 0; at group 2, ~0 is -1
                           // and >>> 31 yields 1.
                           int slotCount = 8 - (~(group - lastGroup) >>> 31);
                           for (int slot = 0; slot < slotCount; slot++) {
                              // A low byte under 128 marks an occupied slot; its value sits at
                              // index group * 8 + slot, and the shift below moves the next slot's
                              // byte into place.
                              if ((slots & 0xffL) < 128L) {
                                 InteractionEvent interaction = (InteractionEvent) values[(group << 3) + slot];
                                 CoreUtils.launch(node.getCoroutineScope(), null, null, new NodeInteractionTask(node, interaction, null, (byte) 0), 3);
                              }
                              slots >>= 8;
                           }
                           // Only the final group is shorter than 8, so a short count means the
                           // scan is finished.
                           if (slotCount != 8) {
                              break;
                           }
                        }
                        if (group == lastGroup) {
                           break;
                        }
                        group++;
                     }
                  }
                  InteractionEvent current = node.lastInteraction;
                  if (current != null) {
                     CoreUtils.launch(node.getCoroutineScope(), null, null, new NodeInteractionTask(node, current, null, (byte) 1), 3);
                  }
               }
               // Runs after the launches, which already captured their interaction references.
               pressInteractions.clear();
               node.lastInteraction = null;
            }
            return result;
         }
         case 1: {
            long badgeId = ((Number) value).longValue();
            BrowseViewModel model = (BrowseViewModel) target;
            // The badge counts as new only when the current badge map maps this id to Badge.NEW.
            boolean isNew = model.getState().badges.get(badgeId) == Badge.NEW;
            if (isNew) {
               model.openedBadgeIds.add(badgeId);
            }
            ScreenState state = model.getState();
            Map badgeMap;
            if (isNew) {
               Map badges = model.getState().badges;
               // Works on a copy, so the current state's map stays as it was until updateState
               // installs the result.
               LinkedHashMap copy = new LinkedHashMap<>(badges);
               badgeMap = copy;
               badgeMap.remove(badgeId);
               // One remaining entry becomes a singleton map and none becomes
               // NoEntries.INSTANCE.
               int size = badgeMap.size();
               if (size != 0) {
                  if (size == 1) {
                     Map.Entry entry = (Map.Entry) copy.entrySet().iterator().next();
                     badgeMap = Collections.singletonMap(entry.getKey(), entry.getValue());
                  }
               } else {
                  badgeMap = NoEntries.INSTANCE;
               }
            } else {
               badgeMap = model.getState().badges;
            }
            // The next state is built from the current one with the chosen badge map and badgeId
            // supplied.
            model.updateState(ScreenState.copy(state, null, badgeMap, null, badgeId, false, false, false, false, null, null, 1013));
            if (isNew) {
               // Launched only for a new badge, after the state already shows it removed.
               CoreUtils.launch(ViewModelScopes.scopeOf(model), null, null, new ClearBadgeTask(model, badgeId, null), 3);
            }
            return result;
         }
         case 2: {
            boolean checked = (Boolean) value;
            BrowseViewModel model = (BrowseViewModel) target;
            // The flag is set before the state changes, and SaveSettingTask receives the same
            // checked value.
            model.toggleEdited = true;
            model.updateState(ScreenState.copy(model.getState(), null, null, null, null, false, false, false, checked, null, null, 895));
            CoreUtils.launch(ViewModelScopes.scopeOf(model), null, null, new SaveSettingTask(model, checked, null), 3);
            return result;
         }
         case 3: {
            String tag = (String) value;
            BrowseViewModel model = (BrowseViewModel) target;
            // An empty tag leaves the state untouched.
            if (tag.length() != 0) {
               Set tags = model.getState().tags;
               LinkedHashSet updated;
               // Toggles membership: with tags {a, b}, tag b yields {a}, while tag c yields {a, b,
               // c} with c appended last.
               if (tags.contains(tag)) {
                  // Sized for the current count because the result holds at most that many
                  // entries.
                  updated = new LinkedHashSet<>(CollectionSizing.mapCapacity(tags.size()));
                  // Drop only the first matching tag
                  boolean removed = false;
                  for (Object item : tags) {
                     if (!removed && LoadCallback.areEqual(item, tag)) {
                        removed = true;
                     } else {
                        updated.add(item);
                     }
                  }
               } else {
                  // One extra slot covers the appended tag.
                  updated = new LinkedHashSet<>(CollectionSizing.mapCapacity(tags.size() + 1));
                  updated.addAll(tags);
                  updated.add(tag);
               }
               model.updateState(ScreenState.copy(model.getState(), null, null, null, null, false, false, false, false, updated, null, 767));
            }
            return result;
         }
         case 4: {
            ListOption option = (ListOption) value;
            BrowseViewModel model = (BrowseViewModel) target;
            // The flag is set before the state update, and the launched task receives the same
            // option.
            model.filterEdited = true;
            model.updateState(ScreenState.copy(model.getState(), null, null, null, null, false, false, false, false, null, option, 511));
            CoreUtils.launch(ViewModelScopes.scopeOf(model), null, null, new ViewModelTask(model, option, null, (byte) 6), 3);
            return result;
         }
         case 5: {
            ListenerRegistry registry = (ListenerRegistry) target;
            // Listeners are copied while the lock is held, so iteration runs after it is released.
            ReentrantLock lock = registry.lock;
            lock.lock();
            Iterable snapshot;
            try {
               snapshot = IterableUtils.toList(registry.listeners.values());
            } finally {
               lock.unlock();
            }
            Iterator iterator = snapshot.iterator();
            if (iterator.hasNext()) {
               ((RegisteredListener) iterator.next()).getClass();
               throw null;
            }
            return result;
         }
         case 6: {
            Throwable error = (Throwable) value;
            ((FailureHandler) target).onError(error);
            return result;
         }
         case 7: {
            boolean checked = (Boolean) value;
            SettingsViewModel settings = (SettingsViewModel) target;
            // Actions 7, 8 and 9 differ only in the SettingsUpdateTask variant they pass: 1, 0 and
            // 2.
            settings.launchUpdate(new SettingsUpdateTask(settings, checked, null, (byte) 1));
            return result;
         }
         case 8: {
            boolean checked = (Boolean) value;
            SettingsViewModel settings = (SettingsViewModel) target;
            settings.launchUpdate(new SettingsUpdateTask(settings, checked, null, (byte) 0));
            return result;
         }
         case 9: {
            boolean checked = (Boolean) value;
            SettingsViewModel settings = (SettingsViewModel) target;
            settings.launchUpdate(new SettingsUpdateTask(settings, checked, null, (byte) 2));
            return result;
         }
         case 10: {
            // The value arrives wrapped; only its packed long is used from here on.
            long position = ((PackedPosition) value).packedValue;
            GestureNode node = (GestureNode) target;
            GestureHandler handler = (GestureHandler) Lookups.fromNode(node, GestureLocals.HANDLER_KEY);
            // Without a handler found from the node, nothing is launched.
            if (handler != null) {
               GestureCallback callback = new GestureCallback(node, position);
               CoreUtils.launch(node.getCoroutineScope(), null, null, new GestureTask(node, position, handler, callback, null), 3);
            }
            return result;
         }
         default: {
            // Any action outside 0 through 10 treats the value as a listener and adds it to the
            // receiver's listeners.
            ActionEvent listener = (ActionEvent) value;
            ((EventSource) target).listeners.add(listener);
            return result;
         }
      }
   }
}
