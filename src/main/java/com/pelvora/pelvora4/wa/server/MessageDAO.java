/*
 * Reads and writes message threads kept in a messages table, with per-contract status rows in
 * message_status joined on the message id. A thread is a top-level row whose parent_id is null or
 * 0, plus the rows whose parent_id points at it. The listing methods return only top-level heads,
 * while getMessage loads a head together with its children. Each database method takes its own
 * connection from AbstractDAO and closes what it opens in finally blocks; the writing methods call
 * commit or rollback on that connection themselves. Message text is stored as UTF-8 bytes in a
 * blob and read back through readBlob.
 */
package com.pelvora.pelvora4.wa.server;

import com.pelvora.pelvora4.wa.client.Message;
import com.pelvora.pelvora4.wa.client.MessageHead;
import com.pelvora.pelvora4.wa.client.QueryResult;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class MessageDAO extends AbstractDAO {

	static Logger logger = Logger.getLogger(MessageDAO.class); 
	

	/**
	 * Matches the head row (a.id=?) and its direct children (a.parent_id=?) in one query; the left
	 * join leaves status and read_date null where no status row exists, and getInt turns such a
	 * null status into 0.
	 */
	private static final String selectMessageSql = "select a.id, a.send_date, a.contract_id, a.sender, a.receiver, a.direction, a.topic, a.parent_id,"
			+" a.mess, a.attach_name, a.attach,"
			+" b.status, b.read_date"
			+" from messages a left join message_status b on a.id=b.id"
			+" where a.id=? or a.parent_id=?";
	private static final String selectAttachSql = "select attach, attach_name from messages where id=?";
	private static final String selectContractSql = "select contract_id from messages where id=?";
	private static final String insertSql = "insert into messages(send_date, contract_id, sender, receiver, direction,"
			+" topic, parent_id, mess, attach_name, attach) values(?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Counts top-level messages of the contract or of contract 0 whose status row for that same
	 * contract is missing or 0; because the contract test is in the join condition, a status row
	 * of another contract does not exclude the message.
	 */
	private static final String selectNewCountSql = "select count(a.id) from messages a"
			+" left join message_status b on a.id=b.id and b.contract_id=? where (a.contract_id=? or a.contract_id=0) and"
			+" (a.parent_id is null or a.parent_id=0)"
			+" and (b.status is null or b.status=0)";
	
	/**
	 * Covers all contracts, newest id first; a message can come back once per status row, and
	 * contract2 carries the status row's contract for messages stored with contract_id 0.
	 */
	private static final String selectNewSql = "select a.id, a.send_date, a.contract_id, a.direction, a.sender, a.receiver, a.topic, a.parent_id, b.status, b.contract_id contract2 from messages a"
			+" left join message_status b on a.id=b.id"
			+" where (b.status is null || b.status=0) and (a.parent_id is null or a.parent_id=0) and (a.contract_id > 0 or b.contract_id > 0)"
			+" order by a.id desc";
	
	/**
	 * Newest child first, so the first row is the latest reply of a thread.
	 */
	private static final String selectChildSql = "select a.contract_id, a.direction, a.sender, a.send_date from messages a where parent_id=? order by id desc";
	
	/**
	 * Result of getAttach: the attachment bytes read in full and the stored file name.
	 */
	public static class Attach {
		public byte[] attach;
		public String name;
	}
	
	public MessageDAO(DataSource dataSource) {
		super(dataSource);
	}

	/**
	 * Pages through top-level messages, newest first; first is a 1-based row number. With first=11
	 * and count=10, rows 11 to 20 are kept, but every row is still read so that total is the full
	 * match count. With contractId > 0 only that contract and contract 0 are listed, and the
	 * status is taken from that contract's row.
	 */
	public QueryResult<MessageHead> getMessages(int first, int count, int contractId) throws SQLException {
		QueryResult<MessageHead> list = new QueryResult<MessageHead>();
		StringBuilder sql = new StringBuilder("select a.id, a.send_date, a.contract_id, a.direction, a.sender, a.receiver, a.topic, a.parent_id,"
				+" b.status, b.contract_id contract2 from messages a"
				+" left join message_status b on a.id=b.id");
		if (contractId > 0) {
			// Placed in the ON clause, so a message without a status row for this contract still
			// appears, with a null status.
			sql.append(" and b.contract_id=?");
		}
		sql.append(" where (a.parent_id is null || a.parent_id = 0)");
		if (contractId > 0) {
			sql.append(" and (a.contract_id=").append(contractId).append(" or a.contract_id = 0)");
		}
		sql.append(" order by a.id desc");
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(sql.toString());
			try {
				if (contractId > 0)
					stmt.setInt(1, contractId);
				ResultSet rs = stmt.executeQuery();
				try {
					int row = 1;
					while (rs.next()) {
						if (row >= first && list.size() < count) {
							MessageHead mess = new MessageHead(rs.getInt("id"));
							initMessageHead(rs, mess);
							list.add(mess );
						}
						row++;
					}
					// row starts at 1 and grows after every row, so row - 1 is the number of rows
					// read.
					list.setTotal(row - 1);
					list.setOffset(first);
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		} finally {
			conn.close();
		}
		return list;
	}

	/**
	 * Gathers unread top-level messages, deduplicated by id in a TreeMap, then walks them highest
	 * id first. Where a thread has replies, the newest reply's direction, sender, contract and
	 * date overwrite the head's. Only messages whose resulting direction is 1 are kept, with first
	 * as a 1-based position among those. total is the number of distinct ids before that filter.
	 */
	public QueryResult<MessageHead> getNewMessages(int first, int count) throws SQLException {
		QueryResult<MessageHead> list = new QueryResult<MessageHead>();
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(selectNewSql);
			try {
				ResultSet rs = stmt.executeQuery();
				try {
					TreeMap<Integer, MessageHead> map = new TreeMap<Integer, MessageHead>();
					while (rs.next()) {
						int id = rs.getInt("id");
						MessageHead mess = map.get(id);
						if (mess == null) {
							mess = new MessageHead(id);
							initMessageHead(rs, mess);
							if (mess.getContractId() == 0)
								mess.setContractId(rs.getInt("contract2"));
							map.put(id, mess);
						}
					}
					int row = 1;
					PreparedStatement stat = conn.prepareStatement(selectChildSql);
					try {
						for (MessageHead mh : map.descendingMap().values()) { 
							 if (list.size() >= count) break;
							stat.setInt(1, mh.getId());
							ResultSet rs1 = stat.executeQuery();
							try {
								// Only the newest child is read; a thread without children keeps
								// the head's own values.
								if (rs1.next()) {
									mh.setDirection(rs1.getInt("direction"));
									mh.setSender(rs1.getString("sender"));
									mh.setContractId(rs1.getInt("contract_id"));
									mh.setSendDate(rs1.getDate("send_date"));
								}
							} finally {
								rs1.close();
							}
							if (mh.getDirection() == 1) {
								// row grows only for kept messages, so first skips direction-1
								// messages, not map entries.
								if (row >= first) {
									list.add(mh);
								}
								row++;
							}
						}
					} finally {
						stat.close();
					}
					list.setTotal(map.size()); 
					list.setOffset(first);
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		} finally {
			conn.close();
		}
		return list;
	}

	/**
	 * Loads a thread by its head id. The row with parent_id 0 or null becomes the returned
	 * Message, and every other matched row joins its children in result order. Given a child id,
	 * only that row matches; it lands in the list, no head is found, and an SQLException is
	 * thrown.
	 */
	public Message getMessage(int id) throws SQLException {
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(selectMessageSql);
			try {
				stmt.setInt(1, id);
				stmt.setInt(2, id);
				ResultSet rs = stmt.executeQuery();
				try {
					List<Message> list = new ArrayList<Message>();
					Message firstMessage = null;
					while (rs.next()) {
						Message mess = new Message(rs.getInt("id"));
						initMessageHead(rs, mess);
						initMessage(rs, mess);
						if (rs.getInt("parent_id") == 0) {
							firstMessage = mess;
						} else {
							list.add(mess);
						}
					}
					if (firstMessage == null) {
						throw new SQLException("Message with id="+id+" not found");
					}
					firstMessage.setChilds(list);
					return firstMessage;
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * The blob is read in full, an IOException is rethrown as an SQLException, and an unknown id
	 * also throws.
	 */
	public Attach getAttach(int id) throws SQLException {
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(selectAttachSql);
			try {
				stmt.setInt(1, id);
				ResultSet rs = stmt.executeQuery();
				try {
					if (rs.next()) {
						try {
							Attach attach = new Attach();
							attach.attach = readBlob(rs.getBlob("attach"));
							attach.name = rs.getString("attach_name");
							return attach;
						} catch (IOException e) {
							throw new SQLException(e);
						}
					} else {
						throw new SQLException("Message with id="+id+" not found");
					}
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * A stored null contract_id comes back as 0.
	 */
	public int getContractId(int id) throws SQLException {
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(selectContractSql);
			try {
				stmt.setInt(1, id);
				ResultSet rs = stmt.executeQuery();
				try {
					if (rs.next()) {
						return rs.getInt("contract_id");
					} else {
						throw new SQLException("Message with id="+id+" not found");
					}
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * Stores the message and returns its generated id, also setting it on the message, or returns
	 * 0 if the driver gives no key. It changes the argument: a null send date becomes now, and an
	 * attach name over 255 chars is cut to its last 255. Sender and receiver are cut to their
	 * first 50 chars, and topic to its first 255.
	 */
	public int insert(Message message) throws SQLException {
		logger.debug(new StringBuilder("Insert message sender=").append(message.getSender()).append(", receiver=").append(message.getReceiver()).toString());		
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS);
			try {
				if (message.getSendDate() == null) {
					message.setSendDate(new Date());
				}
				stmt.setTimestamp(1, new Timestamp(message.getSendDate().getTime()));
				stmt.setInt(2, message.getContractId());
				stmt.setString(3, truncate(message.getSender(), 50));
				stmt.setString(4, truncate(message.getReceiver(), 50));
				stmt.setInt(5, message.getDirection());
				stmt.setString(6, truncate(message.getTopic(), 255));
				stmt.setInt(7, message.getParentId());
				if (message.getText() == null) {
					stmt.setNull(8, Types.BLOB);
				} else {
					// For a ByteArrayInputStream, available() is the full length of the UTF-8
					// bytes, which is then used as the stream length.
					InputStream in = new ByteArrayInputStream(message.getText().getBytes("UTF-8"));
					stmt.setBinaryStream(8, in, in.available());
				}
				if (message.getAttachName() != null && message.getAttachName().length() > 255) {
					// Keeps the end of the name, so a long file name keeps its extension.
					message.setAttachName(message.getAttachName().substring(message.getAttachName().length() - 255)); 
				}
				stmt.setString(9, message.getAttachName());
				if (message.getAttach() == null) {
					stmt.setNull(10, Types.BLOB);
				} else {
					InputStream in = new ByteArrayInputStream(message.getAttach());
					stmt.setBinaryStream(10, in, in.available());
				}
				stmt.executeUpdate();
				commit(conn);
				
				// The generated keys are read from the same statement after the commit.
				ResultSet keyrs = stmt.getGeneratedKeys();
				try {
					if (keyrs.next()) {
						message.setId(keyrs.getInt(1));
						return message.getId();
					} else {
						return 0;
					}
					
				} finally {
					keyrs.close();
				}
			} catch (SQLException e) {
				logger.error("Error insert message", e);
				rollback(conn);
				throw e;
			} catch (Exception e) {
				logger.error("Error insert message", e);
				rollback(conn);
				throw new SQLException(e);
			} finally {
				stmt.close();
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * Sets the status of message id for one contract, and status 2 also stamps read_date with the
	 * current time. Status 0 with no existing row stores nothing, which the queries read as 0
	 * anyway, because a missing status row counts as unread.
	 */
	public void updateStatus(int id, int status, int contractId) throws SQLException {
		logger.debug(new StringBuilder("Update message status id=").append(id).append(", status=").append(status).toString());		
		String sql = "update message_status set status=?";
		if (status == 2) {
			sql += ",read_date=? ";
		}
		sql+=" where id=? and contract_id=?";
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(sql);
			try {
				// The read_date placeholder shifts the later ones: with status 2, id is parameter
				// 3, otherwise 2.
				int i = 1;
				stmt.setInt(i++, status);
				if (status == 2) {
					stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
				}
				stmt.setInt(i++, id);
				stmt.setInt(i++, contractId);
				// no status row yet: insertStatus creates and commits it itself
				if (stmt.executeUpdate() < 1 && status != 0) {
					insertStatus(id, status, contractId);
					// The return skips commit on this connection because no row changed, and the
					// finally block still closes it.
					return;
				}
			} finally {
				stmt.close();
			}
			commit(conn);
		} catch (SQLException e) {
			logger.error("Error update message", e);
			rollback(conn);
			throw e;
		} catch (Exception e) {
			logger.error("Error update message", e);
			rollback(conn);
			throw new SQLException(e);
		} finally {
			conn.close();
		}
	}

	/**
	 * read_date is set only for status 2 and left null for any other status.
	 */
	public void insertStatus(int id, int status, int contractId) throws SQLException {
		final String sql = "insert into message_status(status, read_date, id, contract_id) values(?,?,?,?)";
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(sql);
			try {
				stmt.setInt(1, status);
				if (status == 2) {
					stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				} else {
					stmt.setTimestamp(2, null);
				}
				stmt.setInt(3, id);
				stmt.setInt(4, contractId);
				stmt.execute();
			} finally {
				stmt.close();
			}
			commit(conn);
		} catch (SQLException e) {
			logger.error("Error insert message status", e);
			rollback(conn);
			throw e;
		} catch (Exception e) {
			logger.error("Error insert message status", e);
			rollback(conn);
			throw new SQLException(e);
		} finally {
			conn.close();
		}
	}

	public int getNewMessageCount(int contractId) throws SQLException {
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(selectNewCountSql);
			try {
				// Both placeholders take the same contract, one in the join and one in the filter.
				stmt.setInt(1, contractId);
				stmt.setInt(2, contractId);	
				ResultSet rs = stmt.executeQuery();
				try {
					if (rs.next()) {
						return rs.getInt(1);
					}
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		} finally {
			conn.close();
		}
		return 0;
	}
	
	/**
	 * Needs the head columns and the joined status in the result set; SQL nulls in integer columns
	 * become 0.
	 */
	private void initMessageHead(ResultSet rs, MessageHead mess) throws SQLException {
		mess.setContractId(rs.getInt("contract_id"));
		mess.setDirection(rs.getInt("direction"));
		mess.setReceiver(rs.getString("receiver"));
		mess.setSender(rs.getString("sender"));
		mess.setStatus(rs.getInt("status"));
		mess.setTopic(rs.getString("topic"));
		mess.setSendDate(rs.getTimestamp("send_date"));
	}

	/**
	 * Only selectMessageSql supplies these columns; the text is decoded as UTF-8 to match insert.
	 */
	private void initMessage(ResultSet rs, Message mess) throws SQLException {
		mess.setReadDate(rs.getTimestamp("read_date"));
		mess.setAttachName(rs.getString("attach_name"));
		mess.setParentId(rs.getInt("parent_id"));
		try {
			Blob blob = rs.getBlob("mess");
			mess.setText(blob == null ? null : new String(readBlob(blob), "UTF-8")); 
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Reads the whole blob into one array. It starts at the size reported by available(), then
	 * copies chunks of up to 8 KB, growing the array to exactly pos + read whenever a chunk would
	 * not fit. With available() at 0 and a 20000-byte blob, the array grows to 8192, 16384 and
	 * then 20000. The loop ends once read returns 0 or -1.
	 */
	private byte[] readBlob(Blob blob) throws IOException, SQLException {
		InputStream in = blob.getBinaryStream();
		final BufferedInputStream stream = new BufferedInputStream(in);
		try {
			int read = 0;
			int pos = 0;
			final int streamLength = stream.available();
			byte[] buffer = new byte[8 * 1024];
			byte[] result = new byte[streamLength];
			do {
				read = stream.read(buffer);
				if (read > 0) {
					if (pos + read > result.length) {
						byte[] tmp = result;
						result = new byte[pos + read];
						System.arraycopy(tmp, 0, result, 0, tmp.length);
					}
					System.arraycopy(buffer, 0, result, pos, read);
					pos += read;
				}
			} while (read > 0);
			return result;
		} finally {
			stream.close();
		}
	}
	
	/**
	 * Keeps the first l chars; null and short strings are returned unchanged, so a 60-char sender
	 * cut to 50 loses its last 10.
	 */
	public static String truncate(String s, int l) {
		if (s != null && s.length() > l) {
			return s.substring(0, l);
		}
		return s;
	}

	/**
	 * Removes the message and its direct children, then the status rows keyed by that id. Both
	 * deletes share one transaction, committed together or rolled back on any failure.
	 */
	public void delete(Integer id) throws SQLException {
		logger.debug(new StringBuilder("Delete message id=").append(id).toString());		
		String sql = "delete from messages where id=? || parent_id=?";
		Connection conn = getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(sql);
			try {
				stmt.setInt(1, id);
				stmt.setInt(2, id);
				stmt.executeUpdate();
			} finally {
				stmt.close();
			}
			sql = "delete from message_status where id=?";
			stmt = conn.prepareStatement(sql);
			try {
				stmt.setInt(1, id);
				stmt.executeUpdate();
			} finally {
				stmt.close();
			}
			commit(conn);
		} catch (SQLException e) {
			logger.error("Error update message", e);
			rollback(conn);
			throw e;
		} catch (Exception e) {
			logger.error("Error update message", e);
			rollback(conn);
			throw new SQLException(e);
		} finally {
			conn.close();
		}
	}

}
