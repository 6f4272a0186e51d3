/*
 * Serializes GATT operations on one connection: callers enqueue characteristic writes, descriptor
 * writes and reads, and only one is started at a time. A started task holds the queue until
 * onWriteCompleted or onReadCompleted is called, which posts the next step to the main thread; a
 * task the stack refuses to start is skipped at once. mIsWriting records whether an operation is
 * in flight, and every method touching the queue is synchronized on this object.
 */
package com.melsadex.join.iot.usb_dongle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class BleCmdQueue {
    private static final String TAG = "BleWriteQueue";

    private final BluetoothGatt mBluetoothGatt;
    private final Queue<WriteTask> mWriteQueue = new LinkedList<>();
    /**
     * True from the moment a task is started until processNextTask finds the queue empty or
     * clearQueue runs; enqueue calls start work only while it is false.
     */
    private boolean mIsWriting = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private enum TaskType {
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR,
        READ_CHARACTERISTIC
    }

    private static class WriteTask {
        final BluetoothGattCharacteristic characteristic;
        final BluetoothGattDescriptor descriptor;
        final byte[] value;
        final TaskType taskType;

        WriteTask(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, byte[] value, TaskType taskType) {
            this.characteristic = characteristic;
            this.descriptor = descriptor;
            this.value = value;
            this.taskType = taskType;
        }
    }

    public BleCmdQueue(BluetoothGatt gatt) {
        this.mBluetoothGatt = gatt;
    }

    /**
     * Starts the task immediately only when nothing is in flight; otherwise it waits behind
     * earlier tasks in FIFO order.
     */
    public synchronized void enqueueWriteCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        WriteTask task = new WriteTask(characteristic, null, value, TaskType.WRITE_CHARACTERISTIC);
        mWriteQueue.add(task);
        if (!mIsWriting) {
            processNextTask();
        }
    }

    public synchronized void enqueueWriteDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        WriteTask task = new WriteTask(null, descriptor, value, TaskType.WRITE_DESCRIPTOR);
        mWriteQueue.add(task);
        if (!mIsWriting) {
            processNextTask();
        }
    }

    public synchronized void enqueueReadCharacteristic(BluetoothGattCharacteristic characteristic) {
        WriteTask task = new WriteTask(characteristic, null, null, TaskType.READ_CHARACTERISTIC);
        mWriteQueue.add(task);
        if (!mIsWriting) {
            processNextTask();
        }
    }

    /**
     * Runs both from enqueue calls and from the main-thread posts; the lock is reentrant, so the
     * nested calls after a refused start run inside it, one level deeper per consecutive refusal.
     */
    private synchronized void processNextTask() {
        if (mWriteQueue.isEmpty()) {
            mIsWriting = false;
            Log.d(TAG, "processNextTask Write queue is empty");
            return;
        }

        mIsWriting = true;
        WriteTask task = mWriteQueue.poll();
        BluetoothGattCharacteristic characteristic = task.characteristic;
        BluetoothGattDescriptor descriptor = task.descriptor;
        byte[] value = task.value;

        // When a start call returns true, nothing more happens here until the matching completion
        // method is invoked; without it the queue stays stalled with mIsWriting true.
        switch (task.taskType){
            case WRITE_CHARACTERISTIC:
                characteristic.setValue(value);
                boolean writeCharSuccess = mBluetoothGatt.writeCharacteristic(characteristic);
                Log.d(TAG, "Write characteristic " + characteristic.getUuid() + " ret = " + writeCharSuccess);
                if(!writeCharSuccess) {
                    Log.e(TAG, "Write characteristic failed " + characteristic.getUuid());
                    processNextTask();
                }
                break;
            case WRITE_DESCRIPTOR:
                descriptor.setValue(value);
                boolean writeDescSuccess = mBluetoothGatt.writeDescriptor(descriptor);
                Log.d(TAG, "Write descriptor " + descriptor.getCharacteristic().getUuid() + " ret = " + writeDescSuccess);
                if(!writeDescSuccess){
                    Log.e(TAG, "Write descriptor failed" + descriptor.getCharacteristic().getUuid());
                    processNextTask();
                }
                break;
            case READ_CHARACTERISTIC:
                boolean readCharSuccess = mBluetoothGatt.readCharacteristic(characteristic);
                Log.d(TAG, "Read characteristic " + characteristic.getUuid() + " ret = " + readCharSuccess);
                if(!readCharSuccess){
                    Log.e(TAG, "Read characteristic failed " + characteristic.getUuid());
                    processNextTask();
                }
                break;
        }
    }

    public synchronized void onWriteCompleted() {
        Log.d(TAG, "onWriteCompleted");
        // Posting instead of calling directly lets the next operation start on the main thread
        // after the current GATT callback has returned.
        mHandler.post(this::processNextTask);
    }

    public synchronized void onReadCompleted() {
        Log.d(TAG, "onReadCompleted");
        mHandler.post(this::processNextTask);
    }

    /**
     * Drops pending tasks but cannot cancel one already started; resetting the flag lets the next
     * enqueue start at once, even if that earlier operation is still pending.
     */
    public synchronized void clearQueue() {
        mWriteQueue.clear();
        mIsWriting = false;
    }
}
