/*
 * Parses a text script of numbered commands and runs them step by step through a UnitEventListener
 * handler over repeated execute calls. load turns each line into a ScriptCommands holding an id, a
 * kind and index chosen by name, an argument label and an optional list of ids it waits on. It
 * then sorts the commands by id and builds the parallel slots and states arrays. execute starts
 * each command whose prerequisites are all done, then either finishes it at once or polls the
 * handler on later calls until it completes, and drops finished commands from the list. load and
 * setHandler must run before execute, and isFinished reports when every command is done.
 */
package unnamed;

import java.io.DataInputStream;

public final class ScriptPlayer {
    private UnitEventListener handler;
    private ObjectList commands;
    /**
     * Next wait id handed to startWait; it advances with each started wait, so every pending wait
     * polls its own id.
     */
    private int counter;
    /**
     * Command ids in ascending order; states[i] belongs to the command whose id is slots[i].
     */
    private short[] slots;
    // per command: 0 = not started, 1 = running, 2 = done
    private byte[] states;

    public final void setHandler(UnitEventListener h) { handler = h; }
    public final void clearCommands() { commands = null; }

    /**
     * Any exception while reading or parsing drops the commands parsed so far, so nothing runs and
     * isFinished reports true.
     */
    public final void load(String path) {
        commands = new ObjectList(); DataInputStream is = null; slots = null; states = null;
        try {
            byte[] raw = Tools.readResource(path);
            // count the lines of the two-byte-per-char script text
            int count = 0;
            // The text is scanned as 16-bit units at even offsets, and each carriage return (13)
            // ends a line, so count is the number of lines the second pass reads.
            for (int i = 0; i < raw.length; i += 2) if (FrameAnimator.readShortLE(raw, i) == 13) count++;
            System.gc();
            is = new DataInputStream("f".getClass().getResourceAsStream(path));
            // Skips the first two-byte unit of the stream before reading lines.
            is.skip(2);
            for (int i = 0; i < count; i++) {
                ScriptCommands c = new ScriptCommands();
                String l = Tools.readFields(is, null)[0].trim().toLowerCase();
                // Comment and blank lines still use up one of the counted iterations.
                if (l.startsWith("//") || l.length() == 0) continue;
                int p = l.indexOf(",");
                // A line such as "12, name(3,4) (5,6) // note" yields commandId 12, op "name",
                // label "3,4" and args {5,6}. A missing comma or parenthesis, or a non-numeric id,
                // throws, and the catch then discards the whole script.
                c.commandId = Short.parseShort(l.substring(0, p).trim());
                int start = p + 1;
                int q = l.indexOf("(", start);
                String op = l.substring(start, q).trim();
                // kind is the row and commandIndex the column of the matching name in COMMAND_NAMES; if no
                // name matches, both stay at their defaults and the command runs as kind 0, commandIndex
                // 0.
                outer:
                for (int j = 0; j < ScriptCommands.COMMAND_NAMES.length; j++) {
                    for (int k = 0; k < ScriptCommands.COMMAND_NAMES[j].length; k++) {
                        if (op.equals(ScriptCommands.COMMAND_NAMES[j][k].toLowerCase())) {
                            c.kind = (byte)j; c.commandIndex = (short)k; break outer;
                        }
                    }
                }
                int a = l.indexOf(")", q + 1);
                // The label is kept lowercase, because the whole line was lowercased.
                c.label = l.substring(q + 1, a).trim();
                int r1 = l.indexOf("(", a);
                int r2 = l.indexOf("//", a);
                // A second parenthesized list counts only if it starts before any "//", so ids
                // inside a trailing comment are not taken as prerequisites.
                if (r1 != -1 && (r2 == -1 || r2 > r1)) {
                    r1++;
                    c.args = FrameAnimator.toShortArray(FrameAnimator.splitToInts(l.substring(r1, l.indexOf(")", r1)).trim(), ","));
                }
                commands.add(c);
            }
            // findSlot binary-searches slots, so the commands must be ordered by commandId before slots
            // is filled from them.
            sortCommands();
            slots = new short[commands.size()];
            for (int i = 0; i < slots.length; i++) slots[i] = ((ScriptCommands)commands.get(i)).commandId;
            // Every state starts at 0, so no command counts as started.
            states = new byte[slots.length];
        } catch (Exception ex) {
            commands = new ObjectList();
        } finally { try { if (is != null) is.close(); } catch (Exception e) {} }
    }

    public final void execute() {
        int i = 0;
        // commands shrinks as commands finish, so its size is read again on each pass.
        while (i < commands.size()) {
            ScriptCommands c = (ScriptCommands)commands.get(i);
            int index = findSlot(c.commandId);
            // A command is ready only when every id in args is in state 2, and a command without
            // args is always ready. Each arg id is looked up in slots, so it has to be the
            // commandId of a command in the same script.
            boolean ready = true;
            if (c.args != null) {
                for (int j = 0; j < c.args.length; j++) {
                    int s = findSlot(c.args[j]);
                    if (states[s] != 2) { ready = false; break; }
                }
            }
            if (ready && states[index] != 2) {
                // first is true only on the call that starts the command; later calls take the
                // polling branch.
                boolean first = states[index] == 0;
                // In every kind, one-shot commands call the handler and finish in the same call.
                // Long-running ones call a start method, go active, and finish on the first later
                // call whose done check returns true. Their labels are mostly comma-separated
                // ints.
                switch (c.kind) {
                    case 0:
                        switch (c.commandIndex) {
                            case 0: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.bindCamera(v[0]); markFinished(c); } break;
                            case 1: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.setPosition(v[0], v[1]); markFinished(c); } break;
                            case 2: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.startCameraMove(v[0], v[1], v[2]); markActive(c); } else if (handler.isCameraMoveDone()) markFinished(c); break;
                            case 3: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.startCameraQuake(v[0], v[1], v[2]); markActive(c); } else if (handler.isCameraQuakeDone()) markFinished(c); break;
                            case 4: if (first) { int[] v = FrameAnimator.splitToInts(c.label, null); handler.setTileLayerColor(v[0]); markFinished(c); } break;
                            case 5: if (first) { handler.restoreTileLayerColor(); markFinished(c); } break;
                            case 6: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.startScreenFlush(v[0], v[1], v[2]); markActive(c); } else if (handler.isScreenFlushDone()) markFinished(c); break;
                        } break;
                    case 1:
                        switch (c.commandIndex) {
                            case 0: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.addNpc(v[0], v[1]); markFinished(c); } break;
                            case 1: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.removeUnit(v[0]); markFinished(c); } break;
                            case 2: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.playNpcAction(v[0], v[1], v[2], v[3]); markFinished(c); } break;
                            case 3: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.placeNpc(v[0], v[1], v[2]); markFinished(c); } break;
                            case 4: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.changeNpcProperty(v[0], v[1], v[2], v[3]); markFinished(c); } break;
                            // flags keeps the first label value, so later polls can still pass it
                            // after markActive has cleared the label.
                            case 5: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.startNpcMove(v[0], v[1], v[2], v[3], v[4]); c.flags = v[0]; markActive(c); } else if (handler.isNpcMoveDone(c.flags)) markFinished(c); break;
                            case 6: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.startPopFace(v[0], v[1], v[2]); c.flags = v[0]; markActive(c); } else if (handler.isPopFaceDone(c.flags)) markFinished(c); break;
                            case 7: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.addBagItem(v[0], v[1]); markFinished(c); } break;
                            case 8: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.removeBagItem(v[0], v[1]); markFinished(c); } break;
                            case 9: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.equipNpcItem(v[0], v[1], v[2], v[3]); markFinished(c); } break;
                            case 10: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.unequipNpcItem(v[0], v[1]); markFinished(c); } break;
                            case 11: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.giveNpcSkill(v[0], v[1], v[2]); markFinished(c); } break;
                            case 12: if (first) { int[] v = FrameAnimator.splitToInts(c.label, null); handler.joinTeam(v[0]); markFinished(c); } break;
                            case 13: if (first) { int[] v = FrameAnimator.splitToInts(c.label, null); handler.leaveTeam(v[0]); markFinished(c); } break;
                            case 14: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.addLeveledItem(v[0], v[1], v[2]); markFinished(c); } break;
                        } break;
                    case 2:
                        switch (c.commandIndex) {
                            // The label splits on commas into an int and two "/"-separated int
                            // lists; for example "2,1/3,4/6" gives 2, {1,3} and {4,6}.
                            case 0: if (first) { String[] p = FrameAnimator.splitLimited(c.label, ",", -1); handler.beginRealWar(FrameAnimator.splitToInts(p[0], null)[0], FrameAnimator.splitToInts(p[1], "/"), FrameAnimator.splitToInts(p[2], "/")); markActive(c); } else if (handler.isRealWarDone()) markFinished(c); break;
                            case 1: if (first) { String[] p = FrameAnimator.splitLimited(c.label, ",", -1); handler.beginTeachInitWar(FrameAnimator.splitToInts(p[0], null)[0], FrameAnimator.splitToInts(p[1], "/"), FrameAnimator.splitToInts(p[2], "/")); markActive(c); } else if (handler.isTeachInitWarDone()) markFinished(c); break;
                            case 2: if (first) { handler.beginTeachEndWar(); markActive(c); } else if (handler.isTeachEndWarDone()) markFinished(c); break;
                            case 3: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.beginTeachAttack(v[0], v[1], v[2], v[3], v[4], v[5], v[6]); markActive(c); } else if (handler.isTeachAttackDone()) markFinished(c); break;
                            case 4: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.beginTeachBeAttacked(v[0], v[1], v[2], v[3]); markActive(c); } else if (handler.isTeachBeAttackedDone()) markFinished(c); break;
                            case 5: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.beginTeachUseItem(v[1], v[2]); markActive(c); } else if (handler.isTeachUseItemDone()) markFinished(c); break;
                            case 6: if (first) { int[] v = FrameAnimator.splitToInts(c.label, null); handler.beginTeachDefend(v[0]); c.flags = v[0]; markActive(c); } else if (handler.isTeachDefendDone(c.flags)) markFinished(c); break;
                            case 7: if (first) { int[] v = FrameAnimator.splitToInts(c.label, null); handler.beginTeachDie(v[0]); c.flags = v[0]; markActive(c); } else if (handler.isTeachDieDone(c.flags)) markFinished(c); break;
                            case 8: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.beginTeachBaseAction(v[0], v[1], v[2]); markActive(c); } else if (handler.isTeachBaseActionDone()) markFinished(c); break;
                            case 9: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.beginTeachSkillAction(v[0], v[1], v[2]); markActive(c); } else if (handler.isTeachSkillActionDone()) markFinished(c); break;
                            case 10: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.beginTeachItemAction(v[0], v[1], v[2]); markActive(c); } else if (handler.isTeachItemActionDone()) markFinished(c); break;
                            case 11: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.beginTeachSetObject(v[0], v[1]); markActive(c); } else if (handler.isTeachSetObjectDone()) markFinished(c); break;
                        } break;
                    case 3:
                        switch (c.commandIndex) {
                            // The wait takes the current counter value as its id and stores it in
                            // flags for polling; counter then moves on for the next wait.
                            case 0: if (first) { int[] v = FrameAnimator.splitToInts(c.label, null); handler.startWait(counter, v[0]); c.flags = counter; counter++; markActive(c); } else if (handler.isWaitOver(c.flags)) markFinished(c); break;
                            case 1: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.openPopup(v[0], v[1], v[2]); markActive(c); } else if (handler.isPopupClosed()) markFinished(c); break;
                            case 2: if (first) { handler.openDialog(FrameAnimator.splitToIntRows(c.label, "/", ":")); markActive(c); } else if (handler.isDialogDone()) markFinished(c); break;
                            case 3: if (first) { handler.beginSaveWindow(); markActive(c); } else if (handler.isSaveWindowDone()) markFinished(c); break;
                            case 4: if (first) { int[] v = FrameAnimator.splitToInts(c.label, null); handler.setFrontTint(v[0]); markFinished(c); } break;
                            case 5: if (first) { handler.restoreFrontTint(); markFinished(c); } break;
                            case 6: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.startFloatingText(v[0], v[1], v[2], v[3], v[4], v[5]); c.flags = v[0]; markActive(c); } else if (handler.isFloatingTextDone(c.flags)) markFinished(c); break;
                            // Cases 7 and 8 call no handler: they go active in one call and finish
                            // in the next, holding back the commands that wait on them by one
                            // execute call.
                            case 7: if (first) { FrameAnimator.splitToInts(c.label, null); markActive(c); } else markFinished(c); break;
                            case 8: if (first) { markActive(c); } else markFinished(c); break;
                            case 9: if (first) { int[] v = FrameAnimator.splitToInts(c.label, null); handler.skipNextLoading(v[0]); markFinished(c); } break;
                            case 10: if (first) { int[] v = FrameAnimator.splitToInts(c.label, null); handler.playTrack(v[0]); markFinished(c); } break;
                            case 11: if (first) { int[] v = FrameAnimator.splitToInts(c.label, ","); handler.setAppearFlag(v[0], v[1]); markFinished(c); } break;
                        } break;
                }
            }
            // A command finished in this call is dropped at once; i-- cancels the i++ that
            // follows, so position i, now holding a different command, is visited as well. Its
            // state stays 2, which the commands waiting on it read to see it done.
            if (states[index] == 2) { commands.removeUnordered(i); i--; }
            i++;
        }
    }

    public final boolean isFinished() {
        // A null states means no script has loaded successfully, so nothing is left to run.
        if (states == null) return true;
        for (int i = 0; i < states.length; i++) if (states[i] != 2) return false;
        return true;
    }

    /**
     * The label is parsed only on the first call, so it is released once the command leaves state
     * 0; later polls use flags instead.
     */
    private void markActive(ScriptCommands c) { states[findSlot(c.commandId)] = 1; c.label = null; }
    private void markFinished(ScriptCommands c) { states[findSlot(c.commandId)] = 2; c.label = null; }

    /**
     * Exchange sort in ascending commandId; fine for short scripts.
     */
    private void sortCommands() {
        for (int i = 0; i < commands.size() - 1; i++)
            for (int j = i + 1; j < commands.size(); j++)
                if (((ScriptCommands)commands.get(j)).commandId < ((ScriptCommands)commands.get(i)).commandId)
                    commands.swap(i, j);
    }

    /**
     * The binary search relies on slots being in ascending order, which load ensures by sorting
     * before it fills slots.
     */
    private int findSlot(int t) { return FrameAnimator.binarySearch(slots, t); }
}
