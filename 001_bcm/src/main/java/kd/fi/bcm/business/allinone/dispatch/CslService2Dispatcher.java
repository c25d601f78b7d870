/*
 * Runs elimination (csl) work for one organisation in one of three modes, chosen from the
 * ExecuteContext: a single node, the node's direct children and then the node itself, or a whole
 * graph of merge tasks worked bottom-up. Leaf nodes that are not the root run in-process through
 * DetailOrgCslExecuteService. Other nodes go out through MsServiceHelper.invokeCslService, usually
 * with a copied context. In merge-all mode the calling thread polls the graph and hands ready task
 * nodes to pool threads, capped by a shared semaphore, and promotes parents once their child
 * references succeed. Failures handled here mark the progress record FAIL, and the leaf and merge
 * counters feed the progress cache.
 */
package kd.fi.bcm.business.allinone.dispatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.MergeOrgOrientGraphBuilder;
import kd.fi.bcm.business.allinone.OrgBuilder;
import kd.fi.bcm.business.allinone.exception.BcmCslException;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.MergeControlTaskNode;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.ProgressCacheHelper;
import kd.fi.bcm.business.allinone.service.csl.DetailOrgCslExecuteService;
import kd.fi.bcm.business.allinone.service.thread.AbortThreadHelper;
import kd.fi.bcm.business.allinone.service.thread.JVMShutdownHook;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ThrowableHelper;

public class CslService2Dispatcher implements IServiceDispatcher {

	private static final Log log = LogFactory.getLog(CslService2Dispatcher.class);
	/**
	 * Static, so the 500 permits are shared by every dispatcher instance in the JVM and cap
	 * concurrent consumer tasks across all runs.
	 */
	private static final Semaphore semaphore = new Semaphore(500);

	/**
	 * Per-dispatcher stop flag: once any consumer fails it turns false, which ends the multiOrgCsl
	 * polling loop and makes queued consumer tasks return without work.
	 */
	private final AtomicBoolean isRunning = new AtomicBoolean(Boolean.TRUE);
	/**
	 * Counts of leaf and merged nodes processed, pushed to the progress cache after each polling
	 * round and again when dispatch ends.
	 */
	private final AtomicInteger leafCount = new AtomicInteger(0);
	private final AtomicInteger mergeCount = new AtomicInteger(0);

	@Override
	public void dispatchService(ExecuteContext ctx) {
		if (ctx.isEntryCtx()) {
			// Only the entry context registers progress monitoring with the shutdown hook, so
			// nested dispatches do not register it again.
			JVMShutdownHook.monitorProgress(ctx.getProgressId());
		}
		try {
			OrgBuilder build = OrgBuilder.build(ctx.getModel().getId(), ctx.getScenario().getId(), ctx.getFy().getId(), ctx.getPeriod().getId());
			OrgNode node = build.genOrgNode(ctx.getOrg().getId());
			if (ctx.isSingleCalc()) {
				build.extendDirectChildren(node);
				singleOrgCsl(node, ctx);
			}  else if (ctx.isMergeAll()){
				multiOrgCsl(node, ctx);
			} else {
				build.extendDirectChildren(node);
				directOrgCsl(node, ctx);
			}

		} catch (Exception e) {
			log.error("DispatchCslService Error: ", e);
			handleFailed(e, ctx);
		} finally {
			// Runs in finally, so the counts reach the progress cache even after a failure.
			ProgressCacheHelper.resetProcessNoLock(ctx.getProgressId(), leafCount.get(), mergeCount.get());
		}
	}

	private void singleOrgCsl(OrgNode node, ExecuteContext ctx) {

		// The root "Entity" node is never run locally, even with no children; it always goes
		// through the remote service.
		if (node.isLeaf() && !isRootNode(node)) {
			new DetailOrgCslExecuteService(node).executeService(ctx);
			leafCount.incrementAndGet();
		} else {
			MsServiceHelper.invokeCslService(ctx.toString(), node.toString());
			mergeCount.incrementAndGet();
		}
	}

	private Pair<MergeControlTaskNode, Set<MergeControlTaskNode>> getOrgOrientGraph(ExecuteContext ctx, Long orgId) {
		MergeOrgOrientGraphBuilder builder = new MergeOrgOrientGraphBuilder(ctx, orgId);
		return builder.getOrgOrientGraph();
	}


	/**
	 * 消费者节点
	 */
	private void consumerNode(ExecuteContext ctx, MergeControlTaskNode mergeOrgNode, OrgBuilder build) {
		try {
			// 消费者控制并发
			semaphore.acquire();
			// The permit was taken before submission; the task gives it back on early return or in
			// its finally block.
			ThreadPoolService.runInThread4Unit(() -> {
				// Checked inside the task because the abort or a failure may come after submission
				// but before this thread runs.
				if (!isRunning.get() || AbortThreadHelper.isAbortMergerProcess(ctx.getProgressId())) {
					semaphore.release();
					return;
				}
				MergeControlTaskNode.ExecuteOrgNode refNode = null;
				try {
					// 预先按照币别分类组织，以便按照币别进行重分类，准备下一个节点
					Map<String, List<MergeControlTaskNode.ExecuteOrgNode>> currency2NodeMap = new HashMap<String, List<MergeControlTaskNode.ExecuteOrgNode>>(16);
					// Groups the task's references by the currency of their entity member, so each
					// same-currency group can be finished together below.
					for (MergeControlTaskNode.ExecuteOrgNode execNode : mergeOrgNode.getRef()) {
						IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModel().getNumber(), execNode.getId());
						currency2NodeMap.computeIfAbsent(org.getCurrency(), k -> new ArrayList<MergeControlTaskNode.ExecuteOrgNode>(10)).add(execNode);
					}
					// 防止重复调度合并
					Set<String> org2ParentNums = new HashSet<String>(16);
					for (MergeControlTaskNode.ExecuteOrgNode tempRefNode : mergeOrgNode.getRef()) {
						refNode = tempRefNode;
						refNode.startRunning();
						IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModel().getNumber(), refNode.getId());
						long id = refNode.getId();
						OrgNode temp = build.genOrgNode(id);
						build.extendDirectChildren(temp);
						// Only the first reference with a given Parent_SonNumber invokes the
						// service; later references with the same value are only marked finished
						// and counted.
						if (!org2ParentNums.contains(org.getParent_SonNumber())) {
							org2ParentNums.add(org.getParent_SonNumber());
							ExecuteContext ctxcopy = copyContext(ctx, temp);
							// Leaves are sent with a fresh copied context; non-root parents are
							// sent with csl off; the root is not sent at all.
							if (temp.isLeaf()) {
								MsServiceHelper.invokeCslService(ctxcopy.toString(), temp.toString());
							} else if (!isRootNode(temp)) {
								// For the entry organisation the caller's own context is reused,
								// so the setCsl(false) below also changes that shared context.
								if (temp.getId().equals(ctx.getEntryOrgId())) {
									ctxcopy = ctx;
								}
								ctxcopy.setCsl(false);
								MsServiceHelper.invokeCslService(ctxcopy.toString(), temp.toString());
							}
						}
						refNode.finish();
						List<MergeControlTaskNode.ExecuteOrgNode> sameCurrencyOrgList = currency2NodeMap.getOrDefault(org.getCurrency(), Collections.emptyList());
						// 同币别的最后一个节点处理完后，将同币别的节点全部标记为完成
						int index = sameCurrencyOrgList.indexOf(tempRefNode);
						// Example: references A(CNY), B(USD), C(CNY) give CNY list [A, C];
						// finishing A (index 0 of 2) does nothing more, finishing C (index 1)
						// finishes A and C again. An unknown currency yields the empty list, so
						// index -1 finishes nothing.
						if (index == -1 || index == sameCurrencyOrgList.size() - 1) {
							sameCurrencyOrgList.forEach(MergeControlTaskNode.ExecuteOrgNode::finish);
						}
						// Counted once for each reference, including those skipped by the
						// Parent_SonNumber check.
						if (temp.isLeaf()) {
							// 叶子节点汇总
							leafCount.incrementAndGet();
						} else {
							// 非叶子节点
							mergeCount.incrementAndGet();
						}
					}
				} catch (BcmCslException e1) {
					// Marks the reference that was running as failed, so its task never reports
					// success and multiOrgCsl stops on the cleared flag.
					handleFailed(e1, ctx);
					if (refNode != null) {
						refNode.except();
					}
					isRunning.set(false);
				} catch (Exception e1) {
					handleFailed(e1, ctx);
					isRunning.set(false);
					if (refNode != null) {
						refNode.except();
					}
				} finally {
					semaphore.release();
				}

			});
		} catch (Exception e) {
			handleFailed(e, ctx);
			isRunning.set(false);
		}
	}


	/**
	 * 多实体抵消
	 */
	private void multiOrgCsl(OrgNode node, ExecuteContext ctx) {
		if (node.isLeaf() && !isRootNode(node)) {
			new DetailOrgCslExecuteService(node).executeService(ctx);
		} else {
			Pair<MergeControlTaskNode, Set<MergeControlTaskNode>> datas = getOrgOrientGraph(ctx, node.getId());
			// p2 is the set of task nodes waiting to run; p1 is the head node whose finish ends
			// the loop.
			Set<MergeControlTaskNode> pre = datas.p2;
			MergeControlTaskNode headNode = datas.p1;
			List<MergeControlTaskNode> orgOrientGraph = new ArrayList<MergeControlTaskNode>(10);

			OrgBuilder build = OrgBuilder.build(ctx.getModel().getId(), ctx.getScenario().getId(), ctx.getFy().getId(), ctx.getPeriod().getId());
			try {
				// Keeps polling while work is running or waiting, or the head is unfinished, and
				// stops early on failure or on an abort request.
				while ((!orgOrientGraph.isEmpty() || !pre.isEmpty() || !headNode.isFinish())
						&& isRunning.get() && !AbortThreadHelper.isAbortMergerProcess(ctx.getProgressId())) {

					pre.removeIf(mergeOrgNode -> {
						// 所有前置节点已经完成，当前节点可以消费
						if (mergeOrgNode.isFinishWithChilds() && semaphore.availablePermits() > 0) {
							orgOrientGraph.add(mergeOrgNode);
							consumerNode(ctx, mergeOrgNode, build);
							return true;
						}
						return false;
					});

					// Fixed 100 ms poll between scheduling and collecting results.
					Thread.sleep(100);

					// A task is dropped only when all its references succeeded; meanwhile each
					// successful reference whose parent has all children finished queues that
					// parent for scheduling.
					orgOrientGraph.removeIf(mergeOrgNode -> {
						boolean flag = true;
						for (MergeControlTaskNode.ExecuteOrgNode refNode : mergeOrgNode.getRef()) {
							if (refNode.isSuc()) {
								// 父节点所有子节点处理完成
								if (refNode.getParentNode() != null && refNode.getParentNode().isFinishWithChilds()) {
									pre.add(refNode.getParentNode());
								}
							} else {
								// 当前节点尚未执行成功，暂不移除
								flag = false;
							}
						}
						return flag;
					});
					ProgressCacheHelper.resetProcessNoLock(ctx.getProgressId(), leafCount.get(), mergeCount.get());
				}
			}  catch (Exception e1) {
				handleFailed(e1, ctx);
				isRunning.set(false);
			}
		}
	}


	private void directOrgCsl(OrgNode node, ExecuteContext ctx) {
		if (node.isLeaf() && !isRootNode(node)) {
			new DetailOrgCslExecuteService(node).executeService(ctx);
		} else {
			// One count per child, so await returns only after every child task ends; with no
			// children it returns at once.
			CountDownLatch latch = new CountDownLatch(node.getChildren().size());
			AtomicInteger errorCount = new AtomicInteger(0);
			node.getChildren().forEach(child -> ThreadPoolService.runInThread4Detail(() -> {
				try {
					MsServiceHelper.invokeCslService(copyContext(ctx, child).toString(), child.toString());
				} catch (BcmCslException e1) {
					// This exception is counted but not written to the progress record here.
					if (!child.isSkipMerge()) {
						errorCount.incrementAndGet();
					}
				} catch (Exception e1) {
					handleFailed(e1, ctx);
					if (!child.isSkipMerge()) {
						errorCount.incrementAndGet();
					}
				} finally {

					latch.countDown();
				}
			}));
			try {
				latch.await();

				// The parent's own merge runs only after all children have finished, and only when
				// none of them failed (children set not to merge do not count); it is skipped for
				// the root "Entity" node.
				if (!isRootNode(node) && errorCount.get() == 0) {
					try {
						// Sets csl off on the caller's context before the parent's own call.
						ctx.setCsl(false);
						MsServiceHelper.invokeCslService(ctx.toString(), node.toString());
					} catch (BcmCslException e) {
						handleFailed(e, ctx);
					} catch (Exception e) {
						handleFailed(e, ctx);
					}
				}
			} catch (InterruptedException e) {
				handleFailed(e, ctx);
			}
		}
	}

	private void handleFailed(Exception e, ExecuteContext ctx) {
		saveProcessRecord(e, ctx);
		log.warn("--bcm--allinone error-----" + e);
	}

	private void saveProcessRecord(Exception e, ExecuteContext ctx) {
		long progressId = ctx.getProgressId();
		// A progress id of 0 means there is no progress record to update.
		if (progressId == 0) {
			return;
		}
		DynamicObject updateObj = BusinessDataServiceHelper.loadSingle(progressId, "bcm_mergeprogressentity");
		// Appends to the existing failed log rather than replacing it, so several failures in one
		// run all stay visible.
		updateObj.set("failedlog", updateObj.getString("failedlog") + "\n CslServiceDispatcher error:" + ThrowableHelper.toString(e));
		updateObj.set("fstatus", ProgressStatusEnum.FAIL.getCode());
		updateObj.set("endtime", new Date());
		SaveServiceHelper.save(new DynamicObject[]{updateObj});
	}


	private boolean isRootNode(OrgNode node) {

		return "Entity".equals(node.getNumber());
	}

	private ExecuteContext copyContext(ExecuteContext ctx, OrgNode org) {

		// Same model, year, period, scenario and force flag as the source, with only the
		// organisation replaced by the given node.
		ExecuteContext executeContext = new ExecuteContext(ctx.getModel(), SimpleItem.newOne(org.getId(), org.getNumber()), ctx.getFy(), ctx.getPeriod(), ctx.getScenario(), ctx.isForceExec());
		executeContext.setCslInOne(true);
		syncCtx2New(ctx, executeContext);
		return executeContext;
	}


	private void syncCtx2New(ExecuteContext oldCtx, ExecuteContext newCtx) {
		newCtx.setEntryOrgId(oldCtx.getEntryOrgId());
		newCtx.setTempids(oldCtx.getTempids());
		newCtx.setFromRpt(oldCtx.isFromRpt());
		newCtx.setTmpscope(oldCtx.getTmpscope());
		newCtx.setSkipCheck(oldCtx.isSkipCheck());
		newCtx.setSkipEcRule(oldCtx.isSkipEcRule());
		newCtx.setSkipPcRule(oldCtx.isSkipPcRule());
		newCtx.setProgressId(oldCtx.getProgressId());
		newCtx.setSkipInvElim(oldCtx.isSkipInvElim());
		newCtx.setSkipCommPaperElim(oldCtx.isSkipCommPaperElim());
		newCtx.setSkipIntrElim(oldCtx.isSkipIntrElim());
		newCtx.setMergeAll(oldCtx.isMergeAll());
	}
}
