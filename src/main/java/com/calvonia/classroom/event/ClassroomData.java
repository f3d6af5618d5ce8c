/*
 * Typed tag-plus-value event payload for the classroom; both constructors pass straight to
 * TaggedValue and add no state.
 */
package com.calvonia.classroom.event;

import com.calvonia.base.event.TaggedValue;

public class ClassroomData<T> extends TaggedValue<T> {

    public ClassroomData() {
        super();
    }

    public ClassroomData(int tag, T value) {
        super(tag, value);
    }

}
