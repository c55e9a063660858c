/*
 * Declares I/O-backed storage of Member records keyed by label id, with a bulk insert that can
 * fail as a Table.BulkOperationException; every method may throw IOException.
 */
package com.gallavio.dal;

import com.gallavio.client.entity.Member;
import com.gallavio.storage.Table;

import java.io.IOException;
import java.util.List;

public interface ILabelUsersRepository {

    List<Member> getAllByLabelId(long labelId) throws IOException;

    void insert(List<Member> users) throws IOException, Table.BulkOperationException;

    Member getLabelOwner(long labelId) throws IOException;

    int deleteAllByLabelId(long labelId) throws IOException;

    void reset() throws IOException;

    Member getUserByUserIdAndLabelId(String userId, long labelId) throws IOException;
}
