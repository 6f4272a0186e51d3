/*
 * Decodes notifications from a wrist device's two GATT services into one shared WatchData object,
 * and turns JSON commands into request bytes written back to the device. onCmd clears the history
 * lists and writes a request through send6001 or send6101. Replies then arrive in
 * onGattCharacteristicData, which picks a reader by the first byte (and, on the second service, a
 * two-byte sub-command) and appends records to WatchData. Some replies post WatchData to the UI
 * thread straight away. Multi-packet sleep-state and ECG records are built up in the
 * dailySleepData and ecgData fields between packets and only join their list once a closing packet
 * arrives.
 */
package com.melsadex.join.iot.usb_dongle.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.iot.usb_dongle.BleGattService;
import com.melsadex.join.iot.usb_dongle.BleProtocolFactory;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.melsadex.join.iot.usb_dongle.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class UnkownGlutracWatch extends BleProtocolFactory.BaseBleProtocol {

	/**
	 * Sleep-state record in progress: created by a 0x1D packet whose type byte is 1, filled by
	 * 0x1E packets on the second service, and moved into sleepStateHistory by a later 0x1D packet
	 * with any other type byte.
	 */
	DailySleepData dailySleepData;

	/**
	 * Accepted values of the "cmd" key in the JSON passed to onCmd; each one maps to a fixed byte
	 * sequence there.
	 */
	public static interface Cmd {
		static final String STEP = "step";
		static final String STEP_HISTORY = "step_history";
		static final String SLEEP_HISTORY = "sleep_history";
		static final String HR_HISTORY = "hr_history";
		static final String SLEEP_STATE_HISTORY = "sleep_state_history";
		static final String HEALTH_HISTORY = "health_history";
		static final String DEPRESSURE_TRAINING_HISTORY = "dpressure_training_history";
		static final String PASSIVE_HISTORY = "passive_history";
		static final String BREATH_HISTORY = "breath_history";
		static final String SPO2_HISTORY = "spo2_history";
		static final String HEART_ABNORMAL_HISTORY = "heart_abnormal_history";
		static final String ECG_HISTORY = "ecg_history";
		static final String GLUCOSE_START = "glucose_start";
		static final String GLUCOSE_STOP = "glucose_stop";
		static final String ECG_START = "ecg_start";
		static final String ECG_STOP = "ecg_stop";
	}

	/**
	 * The single object handed to the base class in init and posted to listeners; it is changed in
	 * place, so every post carries the same instance.
	 */
	public static class WatchData {
		public Step currentStep;
		public List<Step> historyStep;
		public List<Sleep> sleep;
		/**
		 * Set from the first byte of every NOTIFY_UUID packet, but on NOTIFY_UUID2 only for 0x87
		 * packets, so a 0x1E packet leaves the earlier value.
		 */
		public int lastCmd;
		public int subCmd;
		public HeartRate heartRate;
		public List<HeartRateHistory> hrHistory;
		public List<DailySleepData> sleepStateHistory;
		public List<HealthData> healthHistory;
		public List<DepressureTrainingData> depressureTrainingHistory;
		public List<PassiveData> passiveHistory;
		public List<BreathData> breathHistory;
		public List<Spo2Data> spo2History;
		public List<HeartAbnormalData> heartAbnormalHistory;
		public List<ECGData> ecgHistory;
		public GlucoseTest glucoseTest;
		public ECGTest ecgTest;
	}

	/**
	 * Write and notify characteristics, matched by string equality against characteristic.uuid;
	 * the first pair carries step, sleep and heart-rate traffic, the second carries 0x87 traffic
	 * and 0x1E sleep details.
	 */
	final String WRITE_UUID = "6001";
	final String NOTIFY_UUID = "6002";
	final String WRITE_UUID2 = "6101";
	final String NOTIFY_UUID2 = "6102";

	protected WatchData mData;

	public UnkownGlutracWatch() {
		mData = new WatchData();
	}

	@Override
	public void init(DongleProtocol protocol, DongleProtocol.BTDeviceState deviceState) {
		super.init(protocol, deviceState);
		// Links mData into the base class's data object, which is what OttoUtils.postOnUiThread
		// sends out below.
		data.data = mData;
	}

	@Override
	public void onGattCharacteristicData(BleGattService.BleGattCharacteristic characteristic, byte[] data) {
		super.onGattCharacteristicData(characteristic, data);
		if (TextUtils.equals(NOTIFY_UUID, characteristic.uuid)) {
			ByteBuffer bb = ByteBuffer.wrap(data);
			// The command byte is consumed here, so every reader below starts at offset 1.
			int cmd = Utils.uByte(bb);
			mData.lastCmd = cmd;
			switch (cmd) {
				case 0x09: {
					mData.currentStep = readStep(bb);
				}
				break;
				case 0x0A: {
					// An absolute get does not move the position, so this byte is also read again
					// as the first byte of the step record's time; 0xFD leaves the switch and
					// posts, anything else is stored.
					final int b0 = Utils.unsigned(bb.get(1));
					if (b0 == 0xFD)
						break;
					if (mData.historyStep == null)
						mData.historyStep = new ArrayList<Step>();
					mData.historyStep.add(readStep(bb));
					// Returning skips the post, so history step records pile up quietly and
					// listeners are only told once the 0xFD packet arrives.
					return;
				}
				case 0x0B: {
					final int b0 = Utils.unsigned(bb.get(1));
					if (b0 == 0xFD)
						break;
					if (mData.sleep == null)
						mData.sleep = new ArrayList<Sleep>();
					// Unlike step history, each sleep record falls through to the post below.
					mData.sleep.add(readSleep(bb));
				}
				break;
				case 0x16: {
					int func = Utils.uByte(bb);
					// Only sub-function 17 carries a reading; any other value returns without
					// posting.
					if (func == 17) {
						HeartRate hr = new HeartRate();
						hr.state = Utils.uByte(bb);
						hr.heartRate = Utils.uByte(bb);
						mData.heartRate = hr;
					} else return;
				}
				break;
				case 0x18: {
					// Peeked without consuming, like the 0x0A check, so readHrHistory's time
					// starts with this same byte; packets with a value of 4 or less only post.
					int type = Utils.unsigned(bb.get(1));
					if (type > 4) {
						if (mData.hrHistory == null)
							mData.hrHistory = new ArrayList<>();
						mData.hrHistory.add(readHrHistory(bb));
					}
				}
				break;
				case 0x1D: {
					// This type byte is consumed; type 1 opens a new record and returns unposted,
					// and any other type closes the open record, if there is one, and posts.
					int type = Utils.uByte(bb);
					if (type == 1) {
						dailySleepData = new DailySleepData();
						dailySleepData.time = readDayData(bb);
						dailySleepData.list = new ArrayList<>();
						return;
					} else {
						if (mData.sleepStateHistory == null)
							mData.sleepStateHistory = new ArrayList<>();
						if (dailySleepData != null) {
							mData.sleepStateHistory.add(dailySleepData);
							dailySleepData = null;
						}
					}
				}
				break;
			}
			// Reached by every NOTIFY_UUID packet except the branches that return above, including
			// command bytes with no case.
			OttoUtils.postOnUiThread(this.data);
		} else if (TextUtils.equals(NOTIFY_UUID2, characteristic.uuid)) {
			ByteBuffer bb = ByteBuffer.wrap(data);
			int cmd = Utils.uByte(bb);
			// Nothing after this switch posts, so only the 0xAA01, 0xAA03 and 0xfd0x sub-commands
			// notify listeners.
			switch (cmd) {
				case 0x1E: {
					if (mData.sleepStateHistory == null)
						mData.sleepStateHistory = new ArrayList<>();
					// Sleep details that arrive before a 0x1D start packet are dropped.
					if (dailySleepData == null)
						break;
					// Each entry takes 6 bytes (hour-minute pair, state, flag, two-byte duration),
					// so the loop needs more than 5 left; a 13-byte packet gives two entries and
					// leaves 1 unread byte.
					while (bb.remaining() > 5)
						dailySleepData.list.add(readSleepData(bb));
				}
				break;
				case 0x87: {
					mData.lastCmd = cmd;
					// Two bytes after the 0x87 command; the 0xAA and 0xFA values match the second
					// and third bytes onCmd writes.
					mData.subCmd = Utils.uShort(bb);
					switch (mData.subCmd) {
						case 0xAA01: {
							int state = Utils.uByte(bb);
							// glucoseTest exists only after GLUCOSE_START; otherwise the state
							// byte is read, nothing is stored, and the post still happens.
							if (mData.glucoseTest != null) {
								mData.glucoseTest.state = state;
								if (state == 1) {
									// GLUCOSE_START sets ack to -1, so the first state-1 reply
									// fills ack and every later state-1 reply is read as a
									// length-prefixed PPG payload.
									if (mData.glucoseTest.ack == -1) {
										mData.glucoseTest.ack = Utils.uByte(bb);
									} else {
										int len = Utils.uByte(bb);
										if (len > 0) {
											mData.glucoseTest.ppg = new byte[len];
											bb.get(mData.glucoseTest.ppg);
										}
									}
								} else if (state == 0) {
									// A zero length keeps the array from an earlier reply instead
									// of clearing it.
									int len = Utils.uByte(bb);
									if (len > 0) {
										mData.glucoseTest.data = new byte[len];
										bb.get(mData.glucoseTest.data);
									}
								}
							}
						}
						OttoUtils.postOnUiThread(this.data);
						break;
						case 0xAA03: {
							int state = Utils.uByte(bb);
							// Same ack-then-payload order as the glucose case, but only state 1
							// carries data.
							if (mData.ecgTest != null) {
								mData.ecgTest.state = state;
								if (state == 1) {
									if (mData.ecgTest.ack == -1) {
										mData.ecgTest.ack = Utils.uByte(bb);
									} else {
										int len = Utils.uByte(bb);
										if (len > 0) {
											mData.ecgTest.data = new byte[len];
											bb.get(mData.ecgTest.data);
										}
									}
								}
							}
						}
						OttoUtils.postOnUiThread(this.data);
						break;
						case 0xfa01: {
							if (mData.healthHistory == null)
								mData.healthHistory = new ArrayList<>();
							Utils.uShort(bb); // skip length
							// readHealthData takes 12 bytes (6-byte minute stamp, two shorts, two
							// bytes), so more than 11 remaining means a whole record is left.
							while (bb.remaining() > 11) { //must>11
								mData.healthHistory.add(readHealthData(bb));
							}
						}
						break;
						case 0xfa02: {
							if (mData.depressureTrainingHistory == null)
								mData.depressureTrainingHistory = new ArrayList<>();
							Utils.uShort(bb); // skip length
							// A training record is 15 bytes: 6 for the time, four shorts and one
							// byte.
							while (bb.remaining() > 14) { //must>14
								mData.depressureTrainingHistory.add(readDepressTraining(bb));
							}
						}
						break;
						case 0xfa03: {
							if (mData.passiveHistory == null)
								mData.passiveHistory = new ArrayList<>();
							Utils.uShort(bb); // skip length
							while (bb.remaining() > 43) {//must>43
								mData.passiveHistory.add(readPassiveData(bb));
								// readPassiveData takes 23 bytes (6 time, 5 one-byte or two-byte
								// fields, a 4-byte int, three shorts), then 21 more are skipped,
								// giving 44 per record and the >43 test.
								bb.position(bb.position() + 21);
							}
						}
						break;
						case 0xfa04: {
							if (mData.breathHistory == null)
								mData.breathHistory = new ArrayList<>();
							Utils.uShort(bb); // skip length
							// Minute stamp plus one byte is 7, hence more than 6.
							while (bb.remaining() > 6) { //must>6
								mData.breathHistory.add(readBreathData(bb));
							}
						}
						break;
						case 0xfa05: {
							if (mData.spo2History == null)
								mData.spo2History = new ArrayList<>();
							Utils.uShort(bb); // skip length
							// Same 7-byte layout as breath records.
							while (bb.remaining() > 6) { //must>6
								mData.spo2History.add(readSpo2Data(bb));
							}
						}
						break;
						case 0xfa06: {
							if (mData.heartAbnormalHistory == null)
								mData.heartAbnormalHistory = new ArrayList<>();
							Utils.uShort(bb); // skip length
							// Minute stamp plus limit and heart rate is 8 bytes, hence more than
							// 7.
							while (bb.remaining() > 7) { //must>7
								mData.heartAbnormalHistory.add(readHeartAbnormalData(bb));
							}
						}
						break;
						case 0xfa07: {
							if (mData.ecgHistory == null)
								mData.ecgHistory = new ArrayList<>();
							// two leading bytes are skipped
							Utils.uByte(bb);
							Utils.uByte(bb);
							// One ECG record spans subTotal packets numbered by subSeq from 1;
							// only packet 1 carries the minute stamp.
							int subTotal = Utils.uByte(bb);
							int subSeq = Utils.uByte(bb);
							if (subSeq == 1) {
								ecgData = new ECGData();
								ecgData.time = readMinuteData(bb);
								ecgData.list = new ArrayList<>();
							}
							// Every remaining byte is one sample; packets that arrive with no open
							// record are consumed and discarded.
							while (bb.remaining() > 0) {
								int v = Utils.uByte(bb);
								if (ecgData != null) {
									ecgData.list.add(v);
								}
							}
							// The record is stored when the last packet arrives; a single-packet
							// record (1 of 1) is opened and closed in the same call.
							if (subSeq == subTotal) {
								if (ecgData != null) {
									mData.ecgHistory.add(ecgData);
								}
								ecgData = null;
							}
						}
						break;
						// status replies: notify listeners without parsing a payload
						case 0xfd01:
						case 0xfd02:
						case 0xfd03:
						case 0xfd04:
						case 0xfd05:
						case 0xfd06:
						case 0xfd07:
						{
							OttoUtils.postOnUiThread(this.data);
						}
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * ECG record being assembled across 0xfa07 fragments; cleared once the last fragment is
	 * handled.
	 */
	ECGData ecgData;

	private HeartAbnormalData readHeartAbnormalData(ByteBuffer bb) {
		HeartAbnormalData data = new HeartAbnormalData();
		data.time = readMinuteData(bb);
		data.limit = Utils.uByte(bb);
		data.heartRate = Utils.uByte(bb);
		return data;
	}

	private Spo2Data readSpo2Data(ByteBuffer bb) {
		Spo2Data data = new Spo2Data();
		data.time = readMinuteData(bb);
		data.spo2 = Utils.uByte(bb);
		return data;
	}

	private BreathData readBreathData(ByteBuffer bb) {
		BreathData data = new BreathData();
		data.time = readMinuteData(bb);
		data.rate = Utils.uByte(bb);
		return data;
	}

	private PassiveData readPassiveData(ByteBuffer bb) {
		PassiveData data = new PassiveData();
		data.time = readMinuteData(bb);
		data.wearState = Utils.uByte(bb);
		data.heartRate = Utils.uByte(bb);
		data.step = Utils.uShort(bb);
		data.calorie = Utils.uShort(bb);
		data.sportState = Utils.uByte(bb);
		data.sleepState = Utils.uInt(bb);
		data.bodyTemp = Utils.uShort(bb);
		data.envTemp = Utils.uShort(bb);
		data.irTemp = Utils.uShort(bb);
		return data;
	}


	private DepressureTrainingData readDepressTraining(ByteBuffer bb) {
		DepressureTrainingData data = new DepressureTrainingData();
		data.time = readMinuteData(bb);
		data.slow = Utils.uShort(bb);
		data.normal = Utils.uShort(bb);
		data.fast = Utils.uShort(bb);
		data.heartRate = Utils.uByte(bb);
		data.duration = Utils.uShort(bb);
		return data;
	}

	private HealthData readHealthData(ByteBuffer bb) {
		HealthData data = new HealthData();
		data.time = readMinuteData(bb);
		data.systolic = Utils.uShort(bb);
		data.diastolic = Utils.uShort(bb);
		data.spo2 = Utils.uByte(bb);
		data.heartRate = Utils.uByte(bb);
		return data;
	}

	private SleepData readSleepData(ByteBuffer bb) {
		SleepData sleepData = new SleepData();
		sleepData.time = readHMData(bb);
		sleepData.state = Utils.uByte(bb);
		sleepData.flag = Utils.uByte(bb);
		sleepData.duration = Utils.uShort(bb);
		return sleepData;
	}

	private HeartRateHistory readHrHistory(ByteBuffer bb) {
		HeartRateHistory data = new HeartRateHistory();
		String time = readHourData(bb);
		data.time = time;
		data.list = new ArrayList<>();
		while (bb.remaining() > 0) {
			// At most 12 values are taken after the hour stamp; with 20 bytes left, 12 are read
			// and 8 are ignored.
			if (data.list.size() < 12) {
				data.list.add(Utils.uByte(bb));
			} else break;
		}
		return data;
	}

	private Sleep readSleep(ByteBuffer bb) {
		Sleep sleep = new Sleep();
		sleep.time = readHourData(bb);
		sleep.list = new ArrayList<>();
		// Reads minute/count pairs until an 0xFF 0xFF pair or fewer than 2 bytes remain, so an odd
		// trailing byte is left unread.
		while (bb.remaining() > 1) {
			int b0 = Utils.uByte(bb);
			int b1 = Utils.uByte(bb);
			if (b0 == 0xFF && b1 == 0xFF)
				break;
			SleepRoll roll = new SleepRoll();
			roll.minute = b0;
			roll.count = b1;
			sleep.list.add(roll);
		}
		return sleep;
	}

	/**
	 * Layout after the 5-byte hour stamp: total steps (short), then for run and then walk a start
	 * byte, stop byte, duration byte and step short.
	 */
	private Step readStep(ByteBuffer bb) {
		Step step = new Step();
		String time = readHourData(bb);
		step.time = time;
		step.step = Utils.uShort(bb);
		step.runStartTime = Utils.uByte(bb);
		step.runStopTime = Utils.uByte(bb);
		step.runDuration = Utils.uByte(bb);
		step.runSteps = Utils.uShort(bb);
		step.walkStartTime = Utils.uByte(bb);
		step.walkStopTime = Utils.uByte(bb);
		step.walkDuration = Utils.uByte(bb);
		step.walkSteps = Utils.uShort(bb);
		return step;
	}

	/**
	 * Time fields are zero-padded but not range-checked: bytes 9 and 5 give "09-05", and a value
	 * wider than the pad prints in full.
	 */
	private String readHMData(ByteBuffer bb) {
		return String.format(Locale.ROOT, "%02d-%02d",
				Utils.uByte(bb),
				Utils.uByte(bb));
	}

	private String readDayData(ByteBuffer bb) {
		return String.format(Locale.ROOT, "%04d-%02d-%02d",
				Utils.uShort(bb),
				Utils.uByte(bb),
				Utils.uByte(bb)
		);
	}

	private String readHourData(ByteBuffer bb) {
		return String.format(Locale.ROOT, "%04d-%02d-%02d-%02d",
				Utils.uShort(bb),
				Utils.uByte(bb),
				Utils.uByte(bb),
				Utils.uByte(bb)
		);
	}

	private String readMinuteData(ByteBuffer bb) {
		return String.format(Locale.ROOT, "%04d-%02d-%02d-%02d-%02d",
				Utils.uShort(bb),
				Utils.uByte(bb),
				Utils.uByte(bb),
				Utils.uByte(bb),
				Utils.uByte(bb)
		);
	}

	@Override
	public void onCmd(String json) {
		try {
			Log.d(TAG, "onCmd " + json);
			JSONObject jsonObject = new JSONObject(json);
			String cmd = jsonObject.getString("cmd");
			// Clearing before every command means each history list holds only replies to the
			// latest request; currentStep, heartRate and the test objects are kept.
			mData.historyStep = null;
			mData.sleep = null;
			mData.sleepStateHistory = null;
			mData.hrHistory = null;
			mData.healthHistory = null;
			mData.breathHistory = null;
			mData.depressureTrainingHistory = null;
			mData.passiveHistory = null;
			mData.ecgHistory = null;
			mData.spo2History = null;
			mData.heartAbnormalHistory =null;
			// A cmd value with no case still clears the lists but writes nothing.
			switch (cmd) {
				case Cmd.STEP:
					send6001(0x09);
					break;
				case Cmd.STEP_HISTORY:
					send6001(0x0a);
					break;
				case Cmd.SLEEP_HISTORY:
					send6001(0x0b);
					break;
				case Cmd.HR_HISTORY:
					send6001(0x18, 0xFA);
					break;
				case Cmd.SLEEP_STATE_HISTORY:
					send6001(0x1D, 0x01);
					break;
				case Cmd.HEALTH_HISTORY:
					send6101(0x87, 0xFA, 0x01);
					break;
				case Cmd.DEPRESSURE_TRAINING_HISTORY:
					send6101(0x87, 0xFA, 0x02);
					break;
				case Cmd.PASSIVE_HISTORY:
					send6101(0x87, 0xFA, 0x03);
					break;
				case Cmd.BREATH_HISTORY:
					send6101(0x87, 0xFA, 0x04);
					break;
				case Cmd.SPO2_HISTORY:
					send6101(0x87, 0xFA, 0x05);
					break;
				case Cmd.HEART_ABNORMAL_HISTORY:
					send6101(0x87, 0xFA, 0x06);
					break;
				case Cmd.ECG_HISTORY:
					send6101(0x87, 0xFA, 0x07);
					break;
				case Cmd.GLUCOSE_START:
					// A fresh object resets ack to -1 so the first reply is read as the
					// acknowledgement.
					mData.glucoseTest = new GlucoseTest();
					send6101(0x87, 0xAA, 1, 1);
					break;
				case Cmd.GLUCOSE_STOP:
					send6101(0x87, 0xAA, 1, 0);
					break;
				case Cmd.ECG_START:
					mData.ecgTest = new ECGTest();
					send6101(0x87, 0xAA, 3, 1);
					break;
				case Cmd.ECG_STOP:
					send6101(0x87, 0xAA, 3, 0);
					break;
			}
		} catch (Exception e) {
			// Malformed JSON or a missing "cmd" key ends up here; the lists stay as they were,
			// since the parse fails before they are cleared.
			Log.w(TAG, "failed to parse " + json, e);
		}
	}

	private void send6001(int... v) {
		BleGattService.BleGattCharacteristic characteristic = deviceState.getCharacteristic(WRITE_UUID);
		if (characteristic == null) {
			Log.d(TAG, "no characteristic for " + WRITE_UUID);
			return;
		}
		// Each int becomes one byte by narrowing, so only its low 8 bits are sent; the write
		// length equals the argument count.
		final ByteBuffer bb = ByteBuffer.allocate(v.length);
		for (int i : v)
			bb.put((byte) i);
		protocol.writeBleCharacteristic(deviceState, WRITE_UUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
				bb.array(), bb.capacity());
	}

	private void send6101(int... v) {
		// A missing second-service characteristic drops the request after logging, so no reply
		// will arrive for it.
		BleGattService.BleGattCharacteristic characteristic = deviceState.getCharacteristic(WRITE_UUID2);
		if (characteristic == null) {
			Log.d(TAG, "no characteristic for " + WRITE_UUID2);
			return;
		}
		final ByteBuffer bb = ByteBuffer.allocate(v.length);
		for (int i : v)
			bb.put((byte) i);
		protocol.writeBleCharacteristic(deviceState, WRITE_UUID2, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
				bb.array(), bb.capacity());
	}

	public static class Step {
		public String time;
		public int step;
		public int runStartTime;
		public int runStopTime;
		public int runDuration;
		public int runSteps;
		public int walkStartTime;
		public int walkStopTime;
		public int walkDuration;
		public int walkSteps;
	}

	public static class Sleep {
		public String time;
		public List<SleepRoll> list;
	}

	public static class SleepRoll {
		public int minute;
		public int count;
	}

	public static class HeartRate {
		public int heartRate;
		public int state;
	}

	public static class HeartRateHistory {
		public String time;
		public List<Integer> list;
	}

	public static class SleepData {
		public String time;
		public int state;
		public int flag;
		public int duration;
	}

	public static class DailySleepData {
		public String time;
		public List<SleepData> list;
	}

	public static class HealthData {
		public String time;
		public int systolic;
		public int diastolic;
		public int heartRate;
		public int spo2;
	}

	public static class DepressureTrainingData {
		public String time;
		public int slow;
		public int normal;
		public int fast;
		public int heartRate;
		public int duration;
	}

	public static class PassiveData {
		public String time;
		public int wearState;
		public int heartRate;
		public int step;
		public int calorie;
		public int sportState;
		public long sleepState;
		public int bodyTemp;
		public int envTemp;
		public int irTemp;
	}

	public static class BreathData {
		public String time;
		public int rate;
	}

	public static class Spo2Data {
		public String time;
		public int spo2;
	}

	public static class HeartAbnormalData {
		public String time;
		public int limit;
		public int heartRate;
	}

	public static class ECGData {
		public String time;
		public List<Integer> list;
	}

	public static class GlucoseTest {
		public int ack = -1;
		public int state;
		public byte[] ppg;
		public byte[] data;
	}

	public static class ECGTest {
		public int ack = -1;
		public int state;
		public byte[] data;
	}
}
