// Stand-in for the game client's API (dev.xdark.clientapi): an entity.
package dev.xdark.clientapi.entity;

public interface Entity {
    int getEntityId();

    void setEntityId(int id);
}
