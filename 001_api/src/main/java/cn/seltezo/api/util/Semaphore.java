/*
 * A reader-writer lock on this object's monitor. lock waits until there is no writer and no
 * reader, and waitReadSemaphore waits only for a writer. Each release calls notifyAll so waiting
 * threads recheck their loop conditions.
 */
package cn.seltezo.api.util;

public class Semaphore {

	boolean m_lock = false;
		int m_readCount = 0;

		public Semaphore() {

		}

		public Semaphore(boolean locked) {
			m_lock = locked;
		}

		// 申请写信号量
		synchronized public void lock() throws InterruptedException {
			while (m_readCount > 0 || m_lock)
				wait();

			m_lock = true;
		}

		// 释放写信号量
		synchronized public void unlock() {
			m_lock = false;
			notifyAll();
		}

		// 申请读信号量
		synchronized public void waitReadSemaphore() throws InterruptedException {
			while (m_lock)
				wait();
			m_readCount++;
		}

		// 申请读信号量,不等待写信号量,max_second未使用
		synchronized public void waitReadSemaphore(long max_second) throws InterruptedException {
			m_readCount++;
		}

		// 释放读信号量
		synchronized public void releaseReadSemaphore() {
			m_readCount--;
			notifyAll();
		}
	
}
