// Stand-in for the Paper server API: book meta with title, author and pages.
package io.eldevan.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Keeps only title, author and pages. Paper's BookMeta also has a generation, which is neither
 * stored nor written here.
 */
public class StandInBookMeta extends StandInItemMeta implements BookMeta {
    private Component title;
    private Component author;
    private List<Component> pages = new ArrayList<>();

    @Override
    public Component title() {
        return title;
    }

    @Override
    public BookMeta title(Component title) {
        this.title = title;
        return this;
    }

    @Override
    public Component author() {
        return author;
    }

    @Override
    public BookMeta author(Component author) {
        this.author = author;
        return this;
    }

    @Override
    public List<Component> pages() {
        return List.copyOf(pages);
    }

    @Override
    public BookMeta pages(List<? extends Component> pages) {
        this.pages = new ArrayList<>(pages);
        return this;
    }

    @Override
    public StandInBookMeta clone() {
        StandInBookMeta copy = (StandInBookMeta) super.clone();
        copy.pages = new ArrayList<>(pages);
        return copy;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        super.write(out);
        writeComponent(out, title);
        writeComponent(out, author);
        writeComponents(out, pages);
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        super.read(in);
        title = readComponent(in);
        author = readComponent(in);
        pages = readComponents(in);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof StandInBookMeta m
                && Objects.equals(m.title, title) && Objects.equals(m.author, author) && m.pages.equals(pages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), title, author, pages);
    }
}
