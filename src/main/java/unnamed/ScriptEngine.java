/*
 * Runs event scripts read from a text resource. loadScript turns each [task] … [if] … [do] … [end]
 * block into a ScriptTable with per-branch arrays of conditions and actions, and runTasks is then
 * called again and again to move those tasks forward. For each loaded path, scripts keeps a
 * SpriteData record holding the sorted task keys (indices) and one progress byte per task
 * (pixelData). All progress reads and writes go through current, the record of the loaded script.
 * Conditions and actions call into the ScriptAction given to setScene, and saveToRecord and
 * loadFromRecord copy every script record to and from record-store slots created by the
 * constructor.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class ScriptEngine
{
	/**
	 * Active tasks of the loaded script; a new list is made by each loadScript, and finished
	 * one-shot or immediate tasks are removed from it.
	 */
	private ObjectList tasks;
	/**
	 * One SpriteData per loaded path, searched by exact name; loadFromRecord replaces the whole
	 * list.
	 */
	private ObjectList scripts = new ObjectList();

	/**
	 * Record of the loaded script; matches and indexOfTask read only this, so matchesInScript
	 * swaps it briefly.
	 */
	private SpriteData current;

	/**
	 * True only while runTasks is looping; saveToRecord and action 0 use it to write the running
	 * task's progress.
	 */
	private boolean running;
	private int runningTaskKey;
	private int runningProgress;

	/**
	 * Receiver of every condition check and action; it is dereferenced while loadScript runs
	 * immediate tasks, so it is set before loading.
	 */
	private ScriptAction scene;

	/**
	 * Creates the save slots only if the record store has none yet.
	 */
	public ScriptEngine(int slots)
	{
		initSaveStore(slots);
	}

	public final void setScene(ScriptAction act)
	{
		scene = act;
	}

	/**
	 * Reads the resource twice: first as bytes to count lines, then as a stream that
	 * Tools.readFields consumes one line at a time.
	 */
	public final void loadScript(String path)
	{
		tasks = new ObjectList();
		running = false;

		DataInputStream in = null;

		try
		{
			byte[] data = Tools.readResource(path);

			// count carriage returns to get the number of lines
			int lineCount = 0;
			// Steps through 16-bit little-endian units and counts those equal to 13. For example,
			// three such units give lineCount 3, and text after the last one is never parsed.
			for(int i = 0; i < data.length; i += 2)
			{
				if(FrameAnimator.readShortLE(data, i) == 13) ++lineCount;
			}

			// The byte copy is dropped before the stream is opened, so both copies of the resource
			// are not held at once.
			data = null;
			System.gc();

			in = new DataInputStream("f".getClass().getResourceAsStream(path));
			String[] fields = null;
			ScriptTable t = null;
			// The first two bytes are skipped before the first field is read.
			in.skip(2L);

			ObjectList taskOps = new ObjectList();
			ObjectList taskConds = new ObjectList();
			ObjectList taskCondArgs = new ObjectList();
			ObjectList taskActions = new ObjectList();
			ObjectList taskActionArgs = new ObjectList();
			ObjectList branchOps = new ObjectList();
			ObjectList branchConds = new ObjectList();
			ObjectList branchCondArgs = new ObjectList();

			ObjectList branchActions = new ObjectList();
			ObjectList branchActionArgs = new ObjectList();

			int mode = 3; // 3 = top-level, 0 = headers, 1 = conditions, 2 = actions
			String[] parts;
			for(int line = 0; line < lineCount; ++line)
			{
				// Only the first field is tested, so a line whose first field starts with // is
				// skipped whole; such lines still use up one of lineCount.
				if((fields = Tools.readFields(in, null))[0].trim().toLowerCase().startsWith("//")) continue;
				String trimmed = fields[0].trim().toLowerCase();
				if(trimmed.length() == 0) continue;
				// State machine: [task] gives 0 (header), [if] gives 1 (conditions), [do] gives 2
				// (actions), then [if] starts another branch in 1 and [end] closes the task and
				// returns to 3.
				switch(mode)
				{
					case 3:
						if(trimmed.startsWith("[task]"))
						{
							mode = 0;
							// Each task gets fresh per-task lists; the branch lists are renewed
							// when a branch closes in mode 2.
							taskOps = new ObjectList();
							taskConds = new ObjectList();
							taskCondArgs = new ObjectList();
							taskActions = new ObjectList();
							taskActionArgs = new ObjectList();
							t = new ScriptTable();
						}
						break;

					case 0:
						if(trimmed.startsWith("[if]"))
						{
							mode = 1;
							break;
						}
						// A header reads "key,type", with an optional trailing // comment cut off;
						// "12,1" gives taskKey 12 and type 1.
						parts = FrameAnimator.splitLimited(trimmed, "//", -1);
						int[] ids = FrameAnimator.splitToInts(parts[0], ",");
						t.taskKey = (short)ids[0];
						t.type = (byte)ids[1];
						break;

					case 1:
						if(trimmed.startsWith("[do]"))
						{
							mode = 2;
							// On [do] only the condition lists of the branch are attached; its
							// action lists are attached when the next [if] or [end] arrives.
							taskOps.add(branchOps);
							taskConds.add(branchConds);
							taskCondArgs.add(branchCondArgs);
							break;
						}
						// Without a prefix op stays -1, byte 0 is stored and the whole text before
						// "(" is taken as the condition name. A prefix ("&&" 0, "!" 1) is stored by
						// its index and cut off; index 1 is treated as negation in checkConditions.
						int op = -1;
						for(int i = 0; i < ScriptTable.operators.length; ++i)
						{
							if(!trimmed.startsWith(ScriptTable.operators[i])) continue;
							op = i;
							branchOps.add(new Byte((byte)op));
							break;
						}
						if(op == -1)
						{
							branchOps.add(new Byte((byte)0));
						}
						int opLen = op == -1 ? 0 : ScriptTable.operators[op].length();
						int parenPos = trimmed.indexOf("(");
						String condName = trimmed.substring(opLen, parenPos).trim();
						for(int i = 0; i < ScriptTable.conditionNames.length; ++i)
						{
							if(!condName.equals(ScriptTable.conditionNames[i].toLowerCase())) continue;
							branchConds.add(new Short((short)i));
							break;
						}
						// The argument is the text between the first "(" and the next ")". Because
						// the whole line was lowercased, arguments are lowercase too; "hasitem(3,
						// 1)" gives "3, 1".
						int argStart = parenPos + 1;
						int argEnd = trimmed.indexOf(")", argStart);
						String arg = trimmed.substring(argStart, argEnd).trim();
						branchCondArgs.add(arg);
						break;

					case 2:
						if(trimmed.startsWith("[end]") || trimmed.startsWith("[if]"))
						{
							// The finished branch lists now belong to the task lists, so new ones
							// are made for the next branch.
							taskActions.add(branchActions);
							taskActionArgs.add(branchActionArgs);
							branchOps = new ObjectList();
							branchConds = new ObjectList();
							branchCondArgs = new ObjectList();
							branchActions = new ObjectList();
							branchActionArgs = new ObjectList();

							if(trimmed.startsWith("[end]"))
							{
								mode = 3;
								ObjectList row;
								// Each nested list becomes a jagged array: the first index is the
								// branch, the second the entry within that branch.
								t.conditionOps = new byte[taskOps.size()][];
								for(int i = 0; i < t.conditionOps.length; ++i)
								{
									row = (ObjectList)taskOps.get(i);
									t.conditionOps[i] = new byte[row.size()];
									for(int j = 0; j < t.conditionOps[i].length; ++j) t.conditionOps[i][j] = ((Byte)row.get(j)).byteValue();
								}
								t.conditionCodes = new short[taskConds.size()][];
								for(int i = 0; i < t.conditionCodes.length; ++i)
								{
									row = (ObjectList)taskConds.get(i);
									t.conditionCodes[i] = new short[row.size()];
									for(int j = 0; j < t.conditionCodes[i].length; ++j) t.conditionCodes[i][j] = ((Short)row.get(j)).shortValue();
								}
								t.conditionArgs = new String[taskCondArgs.size()][];
								for(int i = 0; i < t.conditionArgs.length; ++i)
								{
									row = (ObjectList)taskCondArgs.get(i);
									t.conditionArgs[i] = new String[row.size()];
									for(int j = 0; j < t.conditionArgs[i].length; ++j) t.conditionArgs[i][j] = (String)row.get(j);
								}
								t.actionCodes = new short[taskActions.size()][];
								for(int i = 0; i < t.actionCodes.length; ++i)
								{
									row = (ObjectList)taskActions.get(i);
									t.actionCodes[i] = new short[row.size()];
									for(int j = 0; j < t.actionCodes[i].length; ++j) t.actionCodes[i][j] = ((Short)row.get(j)).shortValue();
								}
								t.actionArgs = new String[taskActionArgs.size()][];
								for(int i = 0; i < t.actionArgs.length; ++i)
								{
									row = (ObjectList)taskActionArgs.get(i);
									t.actionArgs[i] = new String[row.size()];
									for(int j = 0; j < t.actionArgs[i].length; ++j) t.actionArgs[i][j] = (String)row.get(j);
								}
								// actionStates holds one state per action: 0 means not started, 1
								// means waiting, and 2 means done. A new table starts with every
								// action at 0.
								t.actionStates = new short[t.actionCodes.length][];
								for(int i = 0; i < t.actionStates.length; ++i)
								{
									t.actionStates[i] = new short[t.actionCodes[i].length];
								}
								// A table is stored only when its [end] is reached; a block still
								// open at the last counted line is dropped.
								tasks.add(t);
							} else
							{
								mode = 1;
							}
							break;
						}
						// Action lines use the same name(args) form as conditions, but with no
						// prefix operator.
						parenPos = trimmed.indexOf("(");
						String actionName = trimmed.substring(0, parenPos).trim();
						for(int i = 0; i < ScriptTable.actionNames.length; ++i)
						{
							if(!actionName.equals(ScriptTable.actionNames[i].toLowerCase())) continue;
							branchActions.add(new Short((short)i));
							break;
						}
						argStart = parenPos + 1;
						argEnd = trimmed.indexOf(")", argStart);
						arg = trimmed.substring(argStart, argEnd).trim();
						branchActionArgs.add(arg);
						break;
				}
			}

			// A path seen before, whether loaded earlier or restored by loadFromRecord, keeps its
			// existing record and progress; otherwise a new record starts with every progress byte
			// at 0.
			int scriptIndex = indexOfScript(path);
			if(scriptIndex != -1)
			{
				current = (SpriteData)scripts.get(scriptIndex);
			} else
			{
				// Tasks are sorted by key before the indices are built, because indexOfTask looks up
				// keys with a binary search on current.indices.
				sortTasks();
				short[] indices = new short[tasks.size()];
				for(int i = 0; i < indices.length; ++i)
				{
					indices[i] = ((ScriptTable)tasks.get(i)).taskKey;
				}
				current = new SpriteData();
				current.name = path;
				current.indices = indices;
				// One progress byte per task, at the task's position in indices: 0 while no branch
				// has finished, otherwise the finished branch number plus 1.
				current.pixelData = new byte[indices.length];
				scripts.add(current);
			}

			// One-shot tasks already finished in the stored progress are dropped first, then
			// immediate (type 0) tasks run to completion before the method returns.
			removeFinished();
			processWaiting();
		}
		catch(Exception e) {}
		finally
		{
			try
			{
				if(in != null) in.close();
			}
			catch(Exception checkedException) {}
		}
	}

	/**
	 * Makes one pass over all tasks per call. An idle task (flag 0) picks the first branch whose
	 * conditions hold, so branch order sets priority, and its actions begin on the next call. A
	 * busy task (flag 1) advances its actions until every one is done.
	 */
	public final void runTasks()
	{
		running = true;
		for(int i = 0; i < tasks.size(); ++i)
		{
			ScriptTable t = (ScriptTable)tasks.get(i);
			// runningTaskKey and runningProgress record the running task so saveToRecord can store its branch as
			// done, as group + 1.
			runningTaskKey = t.taskKey;
			runningProgress = t.group + 1;
			switch(t.flag)
			{
				case 0:
				{
					// When no branch's conditions hold, the task stays idle and is checked again
					// on the next call.
					for(int j = 0; j < t.conditionCodes.length; ++j)
					{
						if(!checkConditions(t, j)) continue;
						t.flag = 1;
						t.group = (byte)j;
						resetTriggers(t, j);
						break;
					}
					break;
				}
				case 1:
					// When every action of the branch is done, progress gets the branch number
					// plus 1; for example, branch 1 finishing stores 2.
					if(allDone(t, t.group))
					{
						setProgress(indexOfTask(t.taskKey), (byte)0, (byte)(t.group + 1));
						switch(t.type)
						{
							case 1:
							{
								// Type 1 runs once and is removed; i is stepped back so the entry
								// that now sits at position i is still visited.
								tasks.removeUnordered(i);
								--i;
								break;
							}
							case 2:
							{
								// Type 2 repeats: it goes back to idle with the states of its
								// branch cleared, so the same or another branch can fire later.
								t.flag = 0;
								byte group = t.group;
								for(int j = 0; j < t.actionStates[group].length; ++j)
									t.actionStates[group][j] = 0;
							}
						}
						break;
					}
					tryActions(t, t.group);
			}
		}
		running = false;
	}

	/**
	 * scriptIndex is a task key, not a position. It is mapped through indexOfTask before progress is
	 * read.
	 */
	public final boolean matches(int scriptIndex, int value)
	{
		// Compares the stored progress with value; for example, matches(key, 0) is true while none
		// of the task's branches has finished.
		scriptIndex = indexOfTask(scriptIndex);
		return getProgress(scriptIndex, (byte)0) == value;
	}

	public final boolean matchesInScript(String path, int scriptIndex, int value)
	{
		int index = indexOfScript(path);
		if(index == -1)
		{
			return false;
		}

		// current is swapped in and restored afterwards, because matches and indexOfTask always read
		// from current.
		SpriteData backup = current;
		current = (SpriteData)scripts.get(index);
		boolean match = matches(scriptIndex, value);
		current = backup;
		return match;
	}

	/**
	 * Removes type 1 tasks whose progress is already nonzero, so one-shot tasks finished in an
	 * earlier load or save do not run again.
	 */
	private void removeFinished()
	{
		for(int i = 0; i < tasks.size(); ++i)
		{
			ScriptTable t;
			if((t = (ScriptTable)tasks.get(i)).type != 1 ||
					getProgress(indexOfTask(t.taskKey), (byte)0) == 0) continue;
			tasks.removeUnordered(i);
			--i;
		}
	}

	/**
	 * Type 0 tasks run at once. The first branch whose conditions hold has its actions polled in a
	 * loop until all are done, so any waiting action spins here until the scene reports it
	 * finished. The task is removed whether or not a branch matched.
	 */
	private void processWaiting()
	{
		for(int i = 0; i < tasks.size(); ++i)
		{
			ScriptTable t;
			if((t = (ScriptTable)tasks.get(i)).type != 0) continue;
			for(int j = 0; j < t.conditionCodes.length; ++j)
			{
				if(!checkConditions(t, j)) continue;
				resetTriggers(t, j);
				while(!allDone(t, j))
				{
					tryActions(t, j);
				}
				setProgress(indexOfTask(t.taskKey), (byte)0, (byte)(j + 1));
				break;
			}
			tasks.removeUnordered(i);
			--i;
		}
	}

	private void setProgress(int index, byte column, byte value)
	{
		current.pixelData[index] = value;
	}

	private byte getProgress(int index, byte column)
	{
		return current.pixelData[index];
	}

	/**
	 * Maps a task key to its position in current.indices by binary search, which relies on the
	 * ascending order that sortTasks sets up.
	 */
	private int indexOfTask(int value)
	{
		return FrameAnimator.binarySearch(current.indices, value);
	}

	/**
	 * Exchange sort by ascending taskKey: after the outer pass i, position i holds the smallest
	 * remaining key. Equal keys keep no defined order.
	 */
	private void sortTasks()
	{
		for(int i = 0; i < tasks.size() - 1; ++i)
		{
			for(int j = i + 1; j < tasks.size(); ++j)
			{
				if(((ScriptTable)tasks.get(j)).taskKey >= ((ScriptTable)tasks.get(i)).taskKey) continue;
				tasks.swap(i, j);
			}
		}
	}

	/**
	 * Linear search with exact, case-sensitive matching of the path; returns -1 when it is absent.
	 */
	private int indexOfScript(String path)
	{
		for(int i = 0; i < scripts.size(); ++i)
		{
			SpriteData d;
			if(!(d = (SpriteData)scripts.get(i)).name.equals(path)) continue;
			return i;
		}
		return -1;
	}

	private static void initSaveStore(int slots)
	{
		RecordStore store = null;
		DataOutputStream out = null;
		ByteArrayOutputStream byteOut = null;
		try
		{
			store = RecordStore.openRecordStore("ice_script_save", true);
			// Only a store with no records is filled, with slots records each holding a single
			// short 0, which loadFromRecord reads as zero scripts. MIDP record IDs start at 1, so
			// the slots are IDs 1 to slots.
			if(store.getNumRecords() == 0)
			{
				byteOut = new ByteArrayOutputStream();
				out = new DataOutputStream(byteOut);
				out.writeShort(0);
				byte[] data = byteOut.toByteArray();
				for(int i = 0; i < slots; ++i)
				{
					store.addRecord(data, 0, data.length);
				}
				data = null;
			}
		}
		catch(Exception e) {}
		finally
		{
			try
			{
				if(byteOut != null) byteOut.close();
				if(out != null) out.close();
				if(store != null) store.closeRecordStore();
			}
			catch(Exception checkedException) {}
		}
	}

	/**
	 * Writes a short script count, then for each script its UTF name, a short key count and the
	 * keys, and a short byte count and the progress bytes; setRecord overwrites slot index.
	 */
	public final void saveToRecord(int index)
	{
		int i;
		RecordStore store = null;
		DataOutputStream out = null;
		ByteArrayOutputStream byteOut = null;
		try
		{
			// While a task is running, its branch is written as finished only for the save, and
			// the finally block sets that progress back to 0 afterward.
			if(running) setProgress(indexOfTask(runningTaskKey), (byte)0, (byte)runningProgress);
			store = RecordStore.openRecordStore("ice_script_save", true);
			byteOut = new ByteArrayOutputStream();
			out = new DataOutputStream(byteOut);
			out.writeShort(scripts.size());
			for(i = 0; i < scripts.size(); ++i)
			{
				SpriteData d;
				out.writeUTF((d = (SpriteData)scripts.get(i)).name);
				out.writeShort(d.indices.length);
				int j = 0;
				while(j < d.indices.length)
				{
					out.writeShort(d.indices[j]);
					++j;
				}
				out.writeShort(d.pixelData.length);
				out.write(d.pixelData);
			}
			byte[] data = byteOut.toByteArray();
			store.setRecord(index, data, 0, data.length);
			data = null;
		}
		catch(Exception e) {}
		finally
		{
			try
			{
				if(running) setProgress(indexOfTask(runningTaskKey), (byte)0, (byte)0);
				byteOut.close();
				out.close();
				if(store != null) store.closeRecordStore();
			}
			catch(Exception checkedException) {}
		}
	}

	public final void loadFromRecord(int index)
	{
		int i;
		RecordStore store = null;
		DataInputStream in = null;
		// The list is replaced before reading, so a read that fails partway leaves only the
		// records read so far. current keeps its old record until the next loadScript finds its
		// path.
		scripts = new ObjectList();
		try
		{
			store = RecordStore.openRecordStore("ice_script_save", true);
			in = new DataInputStream(new ByteArrayInputStream(store.getRecord(index)));
			// The layout must match saveToRecord field for field; a slot still holding only the
			// initial short 0 yields an empty list.
			int scriptCount = in.readShort();

			for(i = 0; i < scriptCount; ++i)
			{
				SpriteData d = new SpriteData();
				d.name = in.readUTF();
				d.indices = new short[in.readShort()];
				int j = 0;
				while(j < d.indices.length)
				{
					 d.indices[j] = in.readShort();
					++j;
				}
				d.pixelData = new byte[in.readShort()];
				in.read(d.pixelData);
				scripts.add(d);
			}
		}
		catch(Exception e) {}
		finally
		{
			try
			{
				if(in != null) in.close();
				if(store != null) store.closeRecordStore();
			}
			catch(Exception checkedException) {}
		}
	}

	/**
	 * ANDs the conditions of branch index in order and stops at the first false one; a branch with
	 * no conditions returns true.
	 */
	private boolean checkConditions(ScriptTable t, int index)
	{
		boolean allMet = true;
		boolean met = true;
		for(int j = 0; j < t.conditionCodes[index].length; ++j)
		{
			switch(t.conditionCodes[index][j])
			{
				case 0:
				{
					int[] ids = FrameAnimator.splitToInts(t.conditionArgs[index][j], ",");
					met = scene.isTaskComplete(ids[0], ids[1]);
					break;
				}
				case 1:
				{
					// Condition 1 splits once at the first comma, so "name,3,1" gives the name
					// plus the ids 3 and 1.
					String[] mapParts = FrameAnimator.splitLimited(t.conditionArgs[index][j], ",", 1);
					int[] ids = FrameAnimator.splitToInts(mapParts[1], ",");
					met = scene.isTaskCompleteIn(mapParts[0], ids[0], ids[1]);
					break;
				}
				case 2:
				{
					int[] nums = FrameAnimator.splitToInts(t.conditionArgs[index][j], ",");
					met = scene.isNpcHit(nums[0], nums[1], nums[2], nums[3], nums[4]);
					break;
				}
				case 3:
				{
					int[] nums = FrameAnimator.splitToInts(t.conditionArgs[index][j], null);
					met = scene.hasNpcCount(nums[0]);
					break;
				}
				case 4:
				{
					int[] nums = FrameAnimator.splitToInts(t.conditionArgs[index][j], null);
					met = scene.hasNpcWithId(nums[0]);
					break;
				}
				case 5:
				{
					int[] nums = FrameAnimator.splitToInts(t.conditionArgs[index][j], ",");
					met = scene.hasItem(nums[0], nums[1]);
					break;
				}
				case 6:
				{
					int[] nums = FrameAnimator.splitToInts(t.conditionArgs[index][j], null);
					met = scene.isInteractable(nums[0]);
					break;
				}
				case 7:
				{
					int[] nums = FrameAnimator.splitToInts(t.conditionArgs[index][j], null);
					met = scene.isSelectedOption(nums[0]);
					break;
				}
				case 8:
				{
					// The literal argument "null" is passed as a null name; any other text is
					// passed as it is.
					met = t.conditionArgs[index][j].equals("null") ? scene.nameEquals(null) : scene.nameEquals(t.conditionArgs[index][j]);
					break;
				}
				case 9:
				{
					int[] nums = FrameAnimator.splitToInts(t.conditionArgs[index][j], ",");
					met = scene.isNpcAction(nums[0], nums[1], nums[2]);
					break;
				}
				case 10:
				{
					int[] nums = FrameAnimator.splitToInts(t.conditionArgs[index][j], null);
					met = scene.isSkippable(nums[0]);
				}
			}

			// Operator index 1 (the "!" prefix) negates the result, and any other index leaves it
			// unchanged.
			switch(t.conditionOps[index][j])
			{
				case 1:
				{
					met = !met;
					break;
				}

			}

			if(!(allMet = allMet && met)) break;
		}
		return allMet;
	}

	/**
	 * Called once a branch is chosen; clears the scene triggers behind conditions 6 and 7 so the
	 * same input does not fire again.
	 */
	private void resetTriggers(ScriptTable t, int index)
	{
		for(int i = 0; i < t.conditionCodes[index].length; ++i)
		{
			switch(t.conditionCodes[index][i])
			{
				case 6:
				{
					FrameAnimator.splitToInts(t.conditionArgs[index][i], null);
					scene.clearNpcTrigger();
					break;
				}
				case 7:
				{
					scene.clearSelection();
					break;
				}
			}
		}
	}

	/**
	 * True only when every action of the branch is in state 2; a branch with no actions counts as
	 * done.
	 */
	private static boolean allDone(ScriptTable t, int index)
	{
		for(int i = 0; i < t.actionStates[index].length; ++i)
		{
			if(t.actionStates[index][i] == 2) continue;
			return false;
		}
		return true;
	}

	/**
	 * Runs actions strictly in order, handling at most the first action not yet done on each call.
	 * An instant action completes and returns. A waiting action (5, 8, 9, 10, 12) is started in
	 * state 1 and on later calls is polled until the scene reports it finished.
	 */
	private void tryActions(ScriptTable t, int index)
	{
		for(int j = 0; j < t.actionCodes[index].length; ++j)
		{
			if(t.actionStates[index][j] == 2) continue;
			boolean firstAttempt = t.actionStates[index][j] == 0;
			switch(t.actionCodes[index][j])
			{
				case 0:
				{
					if(!firstAttempt) return;
					// While a task is running, its branch progress is written before the scene is
					// entered, the same value saveToRecord uses.
					if(running) setProgress(indexOfTask(runningTaskKey), (byte)0, (byte)runningProgress);
					scene.enterScene(t.actionArgs[index][j]);
					markDone(t, index, j);
					return;
				}
				case 1:
				{
					if(!firstAttempt) return;
					scene.loadMap(t.actionArgs[index][j]);
					markDone(t, index, j);
					return;
				}
				case 2:
				{
					if(!firstAttempt) return;
					int[] ids = FrameAnimator.splitToInts(t.actionArgs[index][j], ",");
					scene.addNpc(ids[0], ids[1]);
					markDone(t, index, j);
					return;
				}
				case 3:
				{
					if(!firstAttempt) return;
					int[] nums = FrameAnimator.splitToInts(t.actionArgs[index][j], ",");
					scene.setNpcBounds(nums[0], nums[1], nums[2], nums[3], nums[4]);
					markDone(t, index, j);
					return;
				}
				case 4:
				{
					if(!firstAttempt) return;
					// The argument reads "npcId,row|row|…", and each row is split by "/" and ":"
					// into a two-level int array for one dialog entry.
					String[] mapParts = FrameAnimator.splitLimited(t.actionArgs[index][j], ",", -1);
					int npcId = FrameAnimator.splitToInts(mapParts[0], null)[0];
					String[] rows = FrameAnimator.splitLimited(mapParts[1], "|", -1);
					int[][][] npcDialogs = new int[rows.length][][];
					for(int i = 0; i < npcDialogs.length; ++i)
					{
						npcDialogs[i] = FrameAnimator.splitToIntRows(rows[i], "/", ":");
					}
					scene.setNpcDialogs(npcId, npcDialogs);
					markDone(t, index, j);
					return;
				}
				case 5:
				{
					if(firstAttempt)
					{
						scene.startGut(t.actionArgs[index][j]);
						markWaiting(t, index, j);
						return;
					}
					// When the poll is not finished, the break reaches the return below, so later
					// actions wait.
					if(!scene.isGutDone()) break;
					markDone(t, index, j);
					return;
				}
				case 6:
				{
					if(!firstAttempt) return;
					int[] nums = FrameAnimator.splitToInts(t.actionArgs[index][j], ",");
					scene.playNpcAction(nums[0], nums[1], nums[2], nums[3]);
					markDone(t, index, j);
					return;
				}
				case 7:
				{
					if(!firstAttempt) return;
					scene.loadTextFile(t.actionArgs[index][j]);
					markDone(t, index, j);
					return;
				}
				case 8:
				{
					if(firstAttempt)
					{
						scene.beginSaveWindow();
						markWaiting(t, index, j);
						return;
					}
					if(!scene.isSaveWindowDone()) break;
					markDone(t, index, j);
					return;
				}
				case 9:
				{
					if(firstAttempt)
					{
						String[] parts = FrameAnimator.splitLimited(t.actionArgs[index][j], ",", -1);
						// The argument reads "a/b/c,n": the part before the comma becomes an int
						// array, and n is parsed as an int.
						scene.startShop(FrameAnimator.splitToInts(parts[0], "/"), Integer.parseInt(parts[1]));
						markWaiting(t, index, j);
						return;
					}
					if(!scene.isShopClosed()) break;
					markDone(t, index, j);
					return;
				}
				case 10:
				{
					if(firstAttempt)
					{
						int[] args = FrameAnimator.splitToInts(t.actionArgs[index][j], "/");
						scene.startSelectWindow(args);
						markWaiting(t, index, j);
						return;
					}
					if(!scene.runSelectWindow()) break;
					markDone(t, index, j);
					return;
				}
				case 11:
				{
					if(!firstAttempt) return;
					int[] nums = FrameAnimator.splitToInts(t.actionArgs[index][j], null);
					scene.playFieldMusic(nums[0]);
					markDone(t, index, j);
					return;
				}
				case 12:
				{
					if(firstAttempt)
					{
						int[] nums = FrameAnimator.splitToInts(t.actionArgs[index][j], null);
						scene.skipIfAllowed(nums[0]);
						markWaiting(t, index, j);
						return;
					}
					if(!scene.checkFlag()) break;
					markDone(t, index, j);
					return;
				}
				case 13:
				{
					if(!firstAttempt) return;
					int[] nums = FrameAnimator.splitToInts(t.actionArgs[index][j], null);
					scene.markRedraw(nums[0]);
					markDone(t, index, j);
					return;
				}
				case 14:
				{
					if(!firstAttempt) return;
					scene.setBoolFlag(t.actionArgs[index][j]);
					markDone(t, index, j);
					return;
				}
				case 15:
				{
					if(!firstAttempt) return;
					scene.setMessageText(t.actionArgs[index][j]);
					markDone(t, index, j);
					return;
				}
				case 16:
				{
					if(!firstAttempt) return;
					int[] args = FrameAnimator.splitToInts(t.actionArgs[index][j], ",");
					scene.setAppearFlag(args[0], args[1]);
					markDone(t, index, j);
					return;
				}
				case 17:
				{
					if(!firstAttempt) return;
					int[] args = FrameAnimator.splitToInts(t.actionArgs[index][j], ",");
					scene.addStone(args[0], args[1]);
					markDone(t, index, j);
					return;
				}
				case 18:
				{
					if(!firstAttempt) return;
					int[] args = FrameAnimator.splitToInts(t.actionArgs[index][j], "/");
					scene.setChest(args);
					markDone(t, index, j);
					return;
				}
				case 19:
				{
					if(!firstAttempt) return;
					String[] parts = FrameAnimator.splitLimited(t.actionArgs[index][j], ",", -1);
					// The argument is split at its commas into two strings, which are passed
					// through unchanged.
					scene.startNewTask(parts[0], parts[1]);
					markDone(t, index, j);
				}
			}
			return;
		}
	}

	/**
	 * State 1 means started and waiting for the scene to report completion.
	 */
	private static void markWaiting(ScriptTable t, int row, int col)
	{
		t.actionStates[row][col] = 1;
	}

	/**
	 * State 2 means done; allDone and the skip at the top of tryActions test for it.
	 */
	private static void markDone(ScriptTable t, int row, int col)
	{
		t.actionStates[row][col] = 2;
	}
}
