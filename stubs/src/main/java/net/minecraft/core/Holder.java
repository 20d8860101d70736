// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    Optional<ResourceKey<T>> m_203543_();
    boolean m_203656_(TagKey<T> tag);

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        /**
         * Tags start as an empty set, so m_203656_ gives false before m_205769_ binds them;
         * Minecraft throws when tags are unbound.
         */
        private final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public T m_203334_() { return value; }
        public ResourceKey<T> m_205785_() { return key; }
        public ResourceKey<T> key() { return key; }

        @Override
        public Optional<ResourceKey<T>> m_203543_() { return Optional.ofNullable(key); }

        @Override
        public boolean m_203656_(TagKey<T> tag) { return tags.contains(tag); }

        public void m_205769_(Collection<TagKey<T>> bound) {
            tags.clear();
            tags.addAll(bound);
        }
    }
}
