/* Stand-in for Realm's RealmQuery: filters a snapshot of the stored objects by a field's value. */
package io.realm;

import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final List<E> objects;

    RealmQuery(List<E> objects) {
        this.objects = objects;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        // Takes only String values and matches fields by their Java names through reflection; the
        // real equalTo has overloads for other value types.
        objects.removeIf(object -> !Objects.equals(RealmResults.valueOf(object, fieldName), value));
        return this;
    }

    public E findFirst() {
        return objects.isEmpty() ? null : objects.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(objects);
    }
}
