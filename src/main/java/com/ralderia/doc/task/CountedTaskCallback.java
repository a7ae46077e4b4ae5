/*
 * Abstract task listener carrying an integer counter that callers raise and lower one step at a
 * time.
 */
package com.ralderia.doc.task;

abstract class CountedTaskCallback implements DocTask.TaskListener {
        int count;

        int getCount() {
            return count;
        }

        void increment() {
            count += 1;
        }

        void decrement() {
            count -= 1;
        }
    }
