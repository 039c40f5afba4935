package org.syrorio.doip.cluster.engine;

import org.apache.commons.codec.digest.DigestUtils;

public class DigestUtil {
    public String md5Hex(String arg) {
        return DigestUtils.md5Hex(arg);
    }

    /**
     * Big-endian value of the first four MD5 bytes, made non-negative by Math.abs.
     */
    public int md5Int(String string) {
        byte[] bytes = DigestUtils.md5(string);
        return Math.abs(((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff));
    }

    /**
     * Keeps the low 16 bits and scales them into [0, 1). Example: 70000 % 65536 = 4464, and 4464 /
     * 65536 ≈ 0.0681.
     */
    public double md5Double(String string) {
        int intValue = md5Int(string);
        int N = 1 << 16;
        return (intValue % N) / (double) N;
    }

    /**
     * 最大值哈希算法（Highest Random Weight/rendezvous hashing）
     * HRW算法的基本思路是使用一个随机函数为每个key，计算服务器节点的权重，并按照权重的大小进行排序，选择权重最大的那台服务器作为该对象的服务器
     */
    public int locateByStraw(String address, int clusterMemberSize, double[] weights) {
        // assert only runs with -ea.
        assert weights.length == clusterMemberSize;
        double maxHash = Double.NEGATIVE_INFINITY;
        // Stays -1 when clusterMemberSize is 0. On equal hashes the lowest index wins because the
        // comparison is strict.
        int maxi = -1;
        for (int i = 0; i < clusterMemberSize; i++) {
            // Each member's hash mixes in its index, so members of equal weight each win some addresses.
            double hash = md5Int(address + i) * weights[i];
            if (hash > maxHash) {
                maxHash = hash;
                maxi = i;
            }
        }
        return maxi;
    }

    /**
     * 基于哈希按权重区间选择节点
     */
    public int locateByUniform(String address, int clusterMemberSize, double[] weights) {
        assert weights.length == clusterMemberSize;
        double totalWeight = 0;
        for (int i = 0; i < clusterMemberSize; i++) {
            totalWeight += weights[i];
        }
        double hash = md5Double(address) * totalWeight;
        int index = weights.length;
        // Walks down from the top slot, subtracting weights until the remaining total falls below
        // hash.
        for (; index > 0 && hash <= totalWeight; totalWeight -= weights[--index]) {
        }
        return index;
    }

    /**
     * 带权路径字符串
     */
    public int locateByTree(String address, int clusterMemberSize, double[] weights) {
        assert weights.length == clusterMemberSize;
        TreeNode treeNode = createTree(weights);
        int index = 0;
        while (treeNode.level != 0) {
            // Each node's label is mixed into the hash, so the choices at different levels differ
            // for one address.
            double hash = md5Double(address + treeNode.label);
            if (hash < treeNode.leftChild.weight / treeNode.weight) {
                treeNode = treeNode.leftChild;
            } else {
                index += treeNode.leftChild.leafCount;
                treeNode = treeNode.rightChild;
            }
        }
        return index;
    }

    private TreeNode createTree(double[] weights) {
        int length = weights.length;
        // Depth is ceil(log2(n)). Example: 4 weights give a depth-2 tree.
        return createTree("", log2(length), weights, 0, length - 1);
    }

    private TreeNode createTree(String labelPrefix, int level, double[] weights, int left, int right) {
        int size = right - left + 1;
        if (size < 1 || level < 0) {
            return null;
        } else if (level == 0) {
            return new TreeNode(labelPrefix + '1', weights[left], level, 1);
        } else {
            int x = pow2(level);
            // The left subtree takes up to half of the 2^level slots, and the right takes the
            // rest.
            int leftSize = Math.min(x / 2, size);
            TreeNode leftTree = createTree("", level - 1, weights, left, left + leftSize - 1);
            // An empty right part (fewer members than slots) counts as weight 0 with no leaves.
            TreeNode rightTree = createTree("1", level - 1, weights, left + leftSize, right);
            if (rightTree == null) {
                rightTree = new TreeNode("", 0, level - 1, 0);
            }
            StringBuilder label = new StringBuilder(labelPrefix);
            label.append('1');
            for (int i = 0; i < level; i++)
                label.append('0');
            TreeNode thisNode = new TreeNode(label.toString(), leftTree.weight + rightTree.weight, level, leftTree.leafCount + rightTree.leafCount);
            thisNode.leftChild = leftTree;
            thisNode.rightChild = rightTree;
            return thisNode;
        }
    }

    /**
     * Ceiling of log2: 1 → 0, 5 → 3. Gives -1 for n < 1.
     */
    public int log2(int n) {
        if (n < 1) {
            return -1;
        }
        int x = 1, i = 0;
        while (x < n) {
            x *= 2;
            i++;
        }
        return i;
    }

    /**
     * 2^n, so 3 → 8. Gives -1 for n < 0.
     */
    public int pow2(int n) {
        if (n < 0) {
            return -1;
        }
        int x = 1;
        while (--n >= 0) {
            x *= 2;
        }
        return x;
    }

    private static class TreeNode {
        TreeNode leftChild, rightChild;
        String label;
        double weight;
        int level, leafCount;

        TreeNode(String label, double weight, int level, int leafCount) {
            this.label = label;
            this.weight = weight;
            this.level = level;
            this.leafCount = leafCount;
        }
    }
}
